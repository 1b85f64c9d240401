/*
 * Stand-in for the AWS Android SDK (mobile client and SQS), whose calls here would need AWS
 * itself: the client is always signed in as a guest, and a queued message is posted over HTTP
 * to the queue URL, which points at the local replacement server.
 */
package com.amazonaws.services.sqs.model;

import java.util.HashMap;
import java.util.Map;

public class SendMessageRequest {
    public String queueUrl;
    public String messageGroupId;
    public String messageBody;
    public String messageDeduplicationId;
    public Map<String, MessageAttributeValue> messageAttributes = new HashMap<>();

    public SendMessageRequest withQueueUrl(String queueUrl) {
        this.queueUrl = queueUrl;
        return this;
    }

    public SendMessageRequest withMessageGroupId(String messageGroupId) {
        this.messageGroupId = messageGroupId;
        return this;
    }

    public SendMessageRequest withMessageBody(String messageBody) {
        this.messageBody = messageBody;
        return this;
    }

    public SendMessageRequest withMessageDeduplicationId(String messageDeduplicationId) {
        this.messageDeduplicationId = messageDeduplicationId;
        return this;
    }

    public SendMessageRequest withMessageAttributes(Map<String, MessageAttributeValue> messageAttributes) {
        this.messageAttributes = messageAttributes;
        return this;
    }
}
