package com.elrotia.android.iconictextview;

public final class R {
	public static final class raw {
		public static final int entypo = 0x7f060000;
		public static final int entypo_social = 0x7f060001;
		public static final int font_awesome = 0x7f060002;
		public static final int iconic = 0x7f060003;
	}
}
