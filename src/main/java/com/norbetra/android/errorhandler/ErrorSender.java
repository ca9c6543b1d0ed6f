/*
 * Posts one saved error to the configured address as a UTF-8 form holding the extra fields plus
 * the trace and its count.
 */
package com.norbetra.android.errorhandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ErrorSender {

    protected String url;

    public ErrorSender(String url) {
        this.url = url;
    }

    /**
     * extra must be non-null, and a null url makes this do nothing. Failures from the request
     * propagate to the caller, which treats them as a failed send.
     */
    public void send(ErrorData errorData, Map<String, String> extra) throws Exception {
        if (url != null) {
            DefaultHttpClient client = new DefaultHttpClient();

            HttpPost post = new HttpPost(url);

            List<NameValuePair> data = new ArrayList<NameValuePair>();
            
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                data.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }

            data.add(new BasicNameValuePair("error", errorData.getError()));
            data.add(new BasicNameValuePair("count", Integer.toString(errorData.getCount())));

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(data, "UTF-8");
            post.setEntity(entity);

            try {
                // Consuming the response body frees the connection before the connection manager
                // is shut down; the finally block shuts it down even when execute throws.
                HttpEntity response = client.execute(post).getEntity();
                if (response != null)
                    response.consumeContent();
            }
            finally {
                client.getConnectionManager().shutdown();
            }
        }
    }

}
