/*
 * Shows downloads as a list whose rows display status, size, speed and ETA. Rows come from data, a
 * map keyed by download ID that is read from the private file downloadlist.dat when the view is
 * created and written back on stop and on every removal. A receiver registered between onStart and
 * onStop adds new downloads, redraws only the visible row on progress, drops cancelled ones, and
 * requeues paused, resumed or cancelled ones. Tapping a finished row opens its file; other taps
 * and long presses open an action mode whose choices go out as ordered broadcasts.
 */
package com.norbezo.jarvis.downloadmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.norbezo.jarvis.JarvisFragment;
import com.norbezo.jarvis.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This fragment implements a un-paginated simple list with a download manager status in it
 * 
 *
 */
public class JarvisDownloadListFragment extends JarvisFragment{

	/**
	 * Read once in onCreateView, so a subclass has to set these before the view is created.
	 */
	protected int layoutRes = R.layout.fragment_downloadlist;
	protected int listViewId = R.id.jarvis_list_downloads;
	/**
	 * Zero, the default, means no empty view is attached to the list.
	 */
	protected int emptyViewId;

	/**
	 * This receiver handle various JarvisDownloader broadcasts
	 */
	protected DownloadReceiver receiver = new DownloadReceiver();

	/**
	 * Callback used to draw the ActionMode 
	 */
	protected ActionMode.Callback mActionModeCallback;

	/**
	 * Set by onCreateActionMode and cleared by onDestroyActionMode, so it is non-null only while
	 * an action mode is shown; onVisibilityChange uses it to close that mode.
	 */
	protected ActionMode mActionMode;

	/**
	 * When false, loadList and saveList do nothing and data is never created here, so whoever
	 * turns this off must fill data before the adapter is used.
	 */
	protected boolean saveInternalList = true;

	/**
	 * Backs the adapter directly; row positions are counted along this map's iteration order,
	 * which is not insertion order.
	 */
	protected ConcurrentHashMap<Integer, JarvisDownloadable> data;

	protected ListView listDownloads;
	protected DownloadAdaper adapter = new DownloadAdaper();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View convertView = inflater.inflate(layoutRes, null);

		listDownloads = (ListView) convertView.findViewById(listViewId);
		if(emptyViewId != 0)
			listDownloads.setEmptyView(convertView.findViewById(emptyViewId));
		// Must run before setAdapter, since the adapter reads data for its count and its rows.
		loadList();
		listDownloads.setAdapter(adapter);
		listDownloads.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Item IDs are always 0 (see getItemId), so the row is looked up by position.
				JarvisDownloadable obj = (JarvisDownloadable) parent.getItemAtPosition(position);
				if(obj.getDownload().getStatus() == JarvisDownload.COMPLETE){
					openFile(JarvisDownloader.getDownloadPath() + obj.getFileName());
				}else{
					getSherlockActivity().startActionMode(new DownloadActionModeCallback(obj));
				}
			}
		});

		listDownloads.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				JarvisDownloadable obj = (JarvisDownloadable) parent.getItemAtPosition(position);
				getSherlockActivity().startActionMode(new DownloadActionModeCallback(obj));
				return true;
			}
		});

		return convertView;
	}

	@Override
	public void onStart() {
		super.onStart();

		IntentFilter filter;

		/*
		 * Register the receiver
		 */
		filter = new IntentFilter(JarvisDownloader.ACTION_DOWNLOAD_PROGRESS);
		filter.addAction(JarvisDownloader.ACTION_NEW_DOWNLOAD);
		filter.addAction(JarvisDownloader.ACTION_DOWNLOAD_RESUME);
		filter.addAction(JarvisDownloader.ACTION_DOWNLOAD_PAUSE);
		filter.addAction(JarvisDownloader.ACTION_DOWNLOAD_CANCEL);
		// Lowest priority for an ordered broadcast, so higher-priority receivers of the same
		// actions are served first.
		filter.setPriority(IntentFilter.SYSTEM_LOW_PRIORITY);
		JarvisDownloader.registerPrivateReceiver(getSherlockActivity(), receiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		/* Unregister the receiver */
		getSherlockActivity().unregisterReceiver(receiver);
		saveList();
	}

	/**
	 * Start a download. The behaviour is highly implementation-specific. In
	 * this implementation the stuff is delegated to the JarvisDownloader
	 * singleton
	 * 
	 * @param obj
	 *            the JarvisDownloadable that holds some information about the
	 *            resource to be downloaded
	 */
	public void download(JarvisDownloadable obj) {
		JarvisDownloader.download(getSherlockActivity(), obj);
	}

	/** Open the file with a standard Android viewer */
	protected void openFile(String filePath) {
		File file = new File(filePath);

		MimeTypeMap mime = MimeTypeMap.getSingleton();

		// Everything after the last dot: /x/a.flv gives flv; a path with no dot gives the whole
		// path as ext.
		String ext = filePath.substring(filePath.lastIndexOf(".") + 1);

		String type = null;

		if (ext != null) {
			if(ext.equals("flv")){
				type = "video/x-flv";
			}
		}

		if (type == null) {
			type = mime.getMimeTypeFromExtension(ext);

			if (type == null) {
				type = "*/*";
			}
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type);
		startActivity(intent);
	}

	protected void removeFromList(JarvisDownloadable downloadable) {
		// The map is saved at once, so the removal reaches disk without waiting for onStop.
		adapter.remove(downloadable);
		saveList();
		adapter.notifyDataSetChanged();
	}

	protected void removeFromDisk(JarvisDownloadable obj) {
		String destFolder;
		// The download's destination is treated as a folder and joined with the file name, as
		// JarvisApacheDownload does; with no download the default download path is used. The
		// result of delete is ignored.
		if(obj.getDownload() != null)
			destFolder = obj.getDownload().getDestinationFile();
		else
			destFolder = JarvisDownloader.getDownloadPath();
		File f = new File(destFolder+"/"+obj.getFileName());
		f.delete();
	}

	/** Action mode callback used to modify the title and actions in the ActionMode */
	public class DownloadActionModeCallback implements ActionMode.Callback{

		/**
		 * Captured when the mode starts; its status at that moment decides which actions are
		 * visible.
		 */
		private JarvisDownloadable downloadable;

		/**
		 * Constructor
		 * @param downloadable the object where the info are taken
		 */
		public DownloadActionModeCallback(JarvisDownloadable downloadable) {
			this.downloadable = downloadable;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mActionMode = mode;
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.menu_download_actionmode, menu);
			mode.setTitle(downloadable.getFileName());

			/*
			 * Visibility stuff
			 */
			switch(downloadable.getDownload().getStatus()){
			case JarvisDownload.IDLE:
			case JarvisDownload.PAUSED:
			case JarvisDownload.ERROR:
				menu.findItem(R.id.menu_download_pause).setVisible(false);
				break;
			case JarvisDownload.DOWNLOADING:
				menu.findItem(R.id.menu_download_resume).setVisible(false);
				break;
			case JarvisDownload.COMPLETE:
				menu.findItem(R.id.menu_download_resume).setVisible(false);
				menu.findItem(R.id.menu_download_pause).setVisible(false);
				break;
			}

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returns false: the menu built in onCreateActionMode is not changed afterwards.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			Intent i = new Intent();
			i.putExtra(JarvisDownloader.EXTRA_ID, downloadable.getID());
			i.putExtra(JarvisDownloader.EXTRA_DOWNLOADABLE, downloadable);

			int id = item.getItemId();
			if(id == R.id.menu_download_pause){
				i.setAction(JarvisDownloader.ACTION_DOWNLOAD_PAUSE);
			}else if(id == R.id.menu_download_resume){
				i.setAction(JarvisDownloader.ACTION_DOWNLOAD_RESUME);
			}else if(id == R.id.menu_download_cancel){
				i.setAction(JarvisDownloader.ACTION_DOWNLOAD_CANCEL);

				// A finished download has nothing left to cancel, so cancel removes its row and
				// its file here; the broadcast below is skipped for COMPLETE.
				if(downloadable.getDownload() != null){
					if(downloadable.getDownload().getStatus() == JarvisDownload.COMPLETE){
						removeFromList(downloadable);
						removeFromDisk(downloadable);
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			// Sent only when a download exists and is not COMPLETE, as an ordered broadcast so
			// receivers run one after another by priority.
			if(downloadable.getDownload() != null)
				if(downloadable.getDownload().getStatus() != JarvisDownload.COMPLETE)
				getSherlockActivity().sendOrderedBroadcast(i, null);
			mode.finish(); // Action picked, so close the CAB
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
		}
	}

	protected void updateRowData(View convertView, JarvisDownloadable downloadable) {
		// Rows are recycled, so background, progress and ETA are reset first; otherwise a reused
		// row could keep an earlier row's red error background or ETA text.
		convertView.setBackgroundResource(android.R.color.transparent);

		((TextView)convertView.findViewById(R.id.title)).setText(downloadable.getFileName());
		((ProgressBar)convertView.findViewById(R.id.progress)).setProgress(0);
		((TextView)convertView.findViewById(R.id.eta)).setText("");

		String size, sizeAndProgress, speed, ETA;

		// All texts are built for every status in binary units, e.g. 1536 bytes shows as 1.5 KiB.
		size = String.format("%1$s", humanReadableByteCount(downloadable.getDownload().getSize(), false));
		sizeAndProgress = String.format("%1$s/%2$s", 
				humanReadableByteCount(downloadable.getDownload().getDownloadedSize(), false),
				humanReadableByteCount(downloadable.getDownload().getSize(), false));
		speed = String.format("%1$s/s", humanReadableByteCount(downloadable.getDownload().getSpeed(), false));
		ETA = humanReadableETA(downloadable.getDownload().getETA());

		switch(downloadable.getDownload().getStatus()){
		case JarvisDownload.IDLE:
			((TextView)convertView.findViewById(R.id.status)).setText(R.string.downloadmanager_downloadlist_tap_to_download);
			((TextView)convertView.findViewById(R.id.size)).setText(size);
			break;
		case JarvisDownload.DOWNLOADING:
			((TextView)convertView.findViewById(R.id.status)).setText(speed);
			((TextView)convertView.findViewById(R.id.eta)).setText("~" + ETA);
			((TextView)convertView.findViewById(R.id.size)).setText(sizeAndProgress);
			break;
		case JarvisDownload.PAUSED:
			((TextView)convertView.findViewById(R.id.status)).setText(R.string.downloadmanager_downloadlist_paused);
			((TextView)convertView.findViewById(R.id.size)).setText(sizeAndProgress);
			break;
		case JarvisDownload.COMPLETE:
			((TextView)convertView.findViewById(R.id.status)).setText(R.string.downloadmanager_downloadlist_complete);
			((ProgressBar)convertView.findViewById(R.id.progress)).setProgress(100);
			((TextView)convertView.findViewById(R.id.size)).setText(size);
			break;
		case JarvisDownload.CANCELLED:
			((TextView)convertView.findViewById(R.id.status)).setText(R.string.downloadmanager_downloadlist_cancelled);
			((TextView)convertView.findViewById(R.id.size)).setText(size);
			break;
		// An error puts its message in the size field, clears the status text and paints the row
		// red.
		case JarvisDownload.ERROR:
			((TextView)convertView.findViewById(R.id.size)).setText(R.string.downloadmanager_downloadlist_error);
			((TextView)convertView.findViewById(R.id.status)).setText("");
			((ProgressBar)convertView.findViewById(R.id.progress)).setProgress(0);
			convertView.setBackgroundResource(R.color.Jarvis_Holo_Red_Light);
			break;
		}

		((ProgressBar)convertView.findViewById(R.id.progress)).setSecondaryProgress((int) downloadable.getDownload().getProgress());
	}

	public class DownloadReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A new download is added only if its ID is unknown, but the list is refreshed either
			// way.
			if(JarvisDownloader.ACTION_NEW_DOWNLOAD.equals(action)){

				JarvisDownloadable downloadable = null;
				downloadable = (JarvisDownloadable) intent
						.getSerializableExtra(JarvisDownloader.EXTRA_DOWNLOADABLE);

				if(!adapter.hasDownloadable(downloadable)){
					adapter.add(downloadable);
				}

				adapter.notifyDataSetChanged();

			}else if(JarvisDownloader.ACTION_DOWNLOAD_PROGRESS.equals(action)){
				JarvisDownloadable downloadable = (JarvisDownloadable) intent
						.getSerializableExtra(JarvisDownloader.EXTRA_DOWNLOADABLE);

				if(downloadable.getDownload().getStatus() != JarvisDownload.CANCELLED){
					adapter.add(downloadable); // the broadcast brings a new copy: keep it

					// Only the matching on-screen row is redrawn, without notifyDataSetChanged:
					// the child index is the adapter position minus the first visible position,
					// e.g. 7 - 5 gives child 2; getChildAt returns null for rows off screen, which
					// are then skipped.
					if(isAdded() && !isDetached() && isFragmentVisible()){

						int position = adapter.getPositionFor(downloadable);
						View convertView = listDownloads.getChildAt(position - listDownloads.getFirstVisiblePosition());
						if(convertView != null)
							updateRowData(convertView, downloadable);
					}

				}else{
					// A cancelled download is taken off the list, which is saved, and its file is
					// deleted.
					removeFromList(downloadable);
					removeFromDisk(downloadable);
				}
			}else if(JarvisDownloader.ACTION_DOWNLOAD_CANCEL.equals(action) 
					|| JarvisDownloader.ACTION_DOWNLOAD_RESUME.equals(action) 
					|| JarvisDownloader.ACTION_DOWNLOAD_PAUSE.equals(action) 
					){

				JarvisDownloadable downloadable = (JarvisDownloadable) intent.getSerializableExtra(JarvisDownloader.EXTRA_DOWNLOADABLE);
				// Pause, resume and cancel are handed back to JarvisDownloader with the
				// downloadable carried in the broadcast.
				JarvisDownloader.requeueDownload(getSherlockActivity(), downloadable);
			}
		}
	}

	public class DownloadAdaper extends BaseAdapter{

		public boolean hasDownloadable(JarvisDownloadable downloadable){
			return data.containsKey(downloadable.getID());
		}

		public void add(JarvisDownloadable downloadable){
			// put replaces any entry with the same ID, which is how a fresher copy from a progress
			// broadcast overwrites the old one.
			data.put(downloadable.getID(), downloadable);
		}

		public void remove(JarvisDownloadable downloadable){
			data.remove(downloadable.getID());
		}

		/**
		 * Counts keys in iteration order until the ID matches, e.g. keys 3, 9, 4 and ID 4 give 2.
		 * The ID must be present, or the iterator runs past the end and throws
		 * NoSuchElementException.
		 */
		public int getPositionFor(JarvisDownloadable downloadable){
			Integer key = downloadable.getID();
			Iterator<Integer> it = data.keySet().iterator();
			int pos = 0;
			while(!it.next().equals(key)){
				pos++;
			}
			return pos;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public JarvisDownloadable getItem(int position) {
			// Takes position + 1 steps along the values, so position 0 is the first value; each
			// lookup is linear in the position.
			Iterator<JarvisDownloadable> it = data.values().iterator();
			JarvisDownloadable obj = null;
			for(int i = 0; i <= position; i++){
				obj = it.next();
			}
			return obj;
		}

		@Override
		public long getItemId(int position) {
			// Always 0, so listeners cannot tell rows apart by the id argument and look items up
			// by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			JarvisDownloadable obj = getItem(position);
			/*
			 * Load the view
			 */
			if(convertView == null){
				// Inflated only when the list passes no recycled view; a recycled one is simply
				// refilled by updateRowData.
				convertView = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.row_download, null);
			}

			/*
			 * Update the view element with new data
			 */
			updateRowData(convertView, obj);

			return convertView;
		}
	}

	@Deprecated
	public void loadDownloadable(Hashtable<String, JarvisDownloadable> newData){
		// If the file can be read, data is replaced by its contents, dropping unsaved in-memory
		// entries before the merge.
		loadList();
		
		for(JarvisDownloadable newD : newData.values()){
			/*
			 * If it isn't already in the list
			 */

			boolean alreadyInTheList = false;
			for(JarvisDownloadable currD : data.values()){
				// Duplicates are found with equals, but entries are stored by ID, so an unequal
				// downloadable with an existing ID replaces that entry.
				if(currD.equals(newD)){
					alreadyInTheList = true;
					break;
				}
			}

			if(!alreadyInTheList){
				data.put(newD.getID(), newD);
			}else{
				Toast.makeText(getSherlockActivity(), getString(R.string.downloadmanager_downloadlist_download_already_in_list, newD.getFileName()), Toast.LENGTH_LONG).show();
			}
		}
		saveList();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onVisibilityChange(boolean visible) {
		super.onVisibilityChange(visible);

		/*
		 * Close the action mode when hidden
		 */
		if(visible == false){
			if(mActionMode != null){
				mActionMode.finish();
			}
		}
	}

	/**
	 * Saves the list
	 */
	private void saveList(){
		if(saveInternalList){
			try {
				// The whole map is written with Java serialization, so every downloadable and its
				// download must be serializable; an IO failure is only printed and the file may be
				// left unwritten.
				ObjectOutputStream os = new ObjectOutputStream (getSherlockActivity().openFileOutput("downloadlist.dat", Context.MODE_PRIVATE));
				os.writeObject(data);
				os.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Load the list from internal storage
	 */
	private void loadList(){		
		if(saveInternalList){
			// try-with-resources closes the stream; every read failure, including a missing file
			// on first run, is swallowed and data keeps whatever it held.
			try (ObjectInputStream is = new ObjectInputStream(getSherlockActivity().openFileInput("downloadlist.dat"))) {
				data = (ConcurrentHashMap<Integer, JarvisDownloadable>) is.readObject();
			} catch (StreamCorruptedException e) {

			}catch(FileNotFoundException e){

			} catch (IOException e) {

			} catch (ClassNotFoundException e) {

			}

			/*
			 * The map has not been loaded,
			 * so it's created now
			 */
			if(data == null){
				data = new ConcurrentHashMap<Integer, JarvisDownloadable>();
			}
		}
	}
	
	protected String humanReadableByteCount(long bytes, boolean si) {
		// exp is the largest power of unit not above bytes: 1536 with si false gives exp 1, prefix
		// Ki and 1536/1024 = 1.5, so "1.5 KiB"; anything under one unit, negative counts included,
		// prints as plain bytes.
		int unit = si ? 1000 : 1024;
		if (bytes < unit) return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	protected String humanReadableETA(long totSec) {
		String s;

		// -1 means no estimate and yields an empty string.
		if(totSec == -1){
			s = "";
		}else{
			int seconds, minutes, hours, days, x;

			// Splits the seconds into units and shows only the largest nonzero one: 3725 gives 5
			// s, 2 min, 1 h and 0 days, so the hours plural with 1 is used.
			x = (int) totSec;
			seconds = x % 60; 
			x /= 60; 
			minutes = x % 60;
			x /= 60;
			hours = x % 24;
			x /= 24;
			days = x;

			Resources res = getResources();
			if(days > 0){
				s = res.getQuantityString(R.plurals.downloadmanager_days, days, days);
			}else if(hours > 0){
				s = res.getQuantityString(R.plurals.downloadmanager_hours, hours, hours);
			}else if(minutes > 0){
				s = res.getQuantityString(R.plurals.downloadmanager_minutes, minutes, minutes);
			}else{
				s = res.getQuantityString(R.plurals.downloadmanager_seconds, seconds, seconds);
			}
		}

		return s;
	}
}
