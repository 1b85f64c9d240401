/*
 * Stand-in for the AWS Android SDK (mobile client and SQS), whose calls here would need AWS
 * itself: the client is always signed in as a guest, and a queued message is posted over HTTP
 * to the queue URL, which points at the local replacement server.
 */
package com.amazonaws.services.sqs;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sqs.model.MessageAttributeValue;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public class AmazonSQSAsyncClient {
    private Region region;

    public AmazonSQSAsyncClient(AWSCredentials credentials) {
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    /** Posts the message as a form to the queue URL on a worker thread, then calls the handler. */
    public void sendMessageAsync(SendMessageRequest request, AsyncHandler<SendMessageRequest, SendMessageResult> handler) {
        new Thread(() -> {
            try {
                StringBuilder form = new StringBuilder("MessageBody=" + encode(request.messageBody)
                        + "&MessageGroupId=" + encode(request.messageGroupId)
                        + "&MessageDeduplicationId=" + encode(request.messageDeduplicationId));
                for (Map.Entry<String, MessageAttributeValue> entry : request.messageAttributes.entrySet()) {
                    form.append("&MessageAttribute.").append(encode(entry.getKey())).append('=')
                            .append(encode(((MessageAttributeValue) entry.getValue()).getStringValue()));
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(request.queueUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (connection.getResponseCode() != 200) throw new Exception("Queue answered " + connection.getResponseCode());
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                }
                String id = new JSONObject(body.toString("UTF-8")).getString("MessageId");
                handler.onSuccess(request, new SendMessageResult(id));
            } catch (Exception e) {
                handler.onError(e);
            }
        }).start();
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
