/*
 * Stand-in for httpclientandroidlib's GzipDecompressingEntity, handing on to Apache HttpClient's
 * org.apache.http.client.entity.GzipDecompressingEntity.
 */
package ch.boye.httpclientandroidlib.client.entity;

import org.apache.http.HttpEntity;

public class GzipDecompressingEntity extends org.apache.http.client.entity.GzipDecompressingEntity {

    public GzipDecompressingEntity(HttpEntity entity) {
        super(entity);
    }
}
