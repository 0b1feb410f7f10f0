/*
 * Sends one data message and its file attachments to a destination as a series of bundles, each
 * encrypted by the connection and Base64 encoded. run() first sends the encrypted body. If files
 * are given, it then asks a listener for each file's data in blocks of up to 8192 bytes and sends
 * each block in its own bundle. Every bundle carries the same request id and a sequence id that
 * goes up by one per bundle. The expectReply flag decides which of the two listeners is asked for
 * data and which gets the single success report or the error report that ends the task.
 */
package app.zenbedex.transport;

import android.os.Bundle;
import android.util.Base64;

import com.solmetro.gt.ndkproxy.util.GTLog;

import app.zenbedex.ZenbeDexConnection;
import icc.IntHolder;
import icc.MessageType;
import icc.ReceiveCallbacks;
import icc.ReceiveListener;
import icc.sidechannel.SideChannelSignallingImpl;

public final class DataSendTask implements Runnable {
    private static final String TAG = DataSendTask.class.getSimpleName();
    private String destination;
    private boolean expectReply;

    private MessageType command;
    private SideChannelSignallingImpl sender;
    private ReceiveListener clientListener;
    private ReceiveCallbacks serverListener;
    private String[] files;
    private String body;
    private String requestId;
    private ZenbeDexConnection transport;
    /**
     * buildHeaderBundle increments this, so the first bundle gets 0 and each later bundle the next
     * number. Running the same task again continues the count instead of starting over at 0.
     */
    private int sequenceId;
    private int requestType;

    public DataSendTask(String destination, MessageType command,
                        String requestId,
                        String body, String[] files,
                        SideChannelSignallingImpl sender,
                        ReceiveListener clientListener,
                        ReceiveCallbacks serverListener,
                        ZenbeDexConnection transport,
                        int requestType,
                        boolean isClientStart) {
        this.destination = destination;
        this.sender = sender;
        this.command = command;
        this.body = body;
        this.requestId = requestId;
        this.files = files;
        this.clientListener = clientListener;
        this.serverListener = serverListener;
        this.transport = transport;
        this.sequenceId = 0;
        this.requestType = requestType;
        // This is true for requests this side starts and false for replies; it selects
        // clientListener or serverListener throughout run().
        this.expectReply = isClientStart;
    }

    /**
     * Every bundle, including each attachment block, is built here, so each one gets a new
     * timestamp and the next sequence id.
     */
    private Bundle buildHeaderBundle() {
        Bundle b = new Bundle();
        b.putLong("timestampKey", System.currentTimeMillis());
        b.putString("interd_data_request_id", requestId);
        b.putString("interd_destination_addr", destination);
        b.putInt("interd_data_sequence_id", sequenceId);
        sequenceId++;
        return b;
    }

    private void reportError(String err) {
        GTLog.DBGPRINTF(16, TAG, " Message Sent Error. Error = " + err + "\n");

        if (expectReply) {
            // Every failure is reported with code 500, the given text and the request id.
            clientListener.onConnectionError(destination, 500, err, requestId);
        } else {
            serverListener.onConnectionError(destination, 500, err, requestId);
        }
    }

    private void reportSuccess() {
        GTLog.DBGPRINTF(16, TAG, " Message Sent Success. Informing Client\n");

        if (expectReply) {
            clientListener.onMessageSent(destination, requestId, files);
        } else {
            serverListener.onMessageSent(destination, requestId, files);
        }
    }


    @Override
    public void run() {
        GTLog.DBGPRINTF(16, TAG, " Send ICC Data \n");

        if (command != MessageType.INTER_DEVICE_DATA) {
            GTLog.DBGPRINTF(16, TAG, " Error - Non Data Command Received\n");
            reportError(" Error - Non Data Command Received");
            return;
        }

        Bundle bundle = buildHeaderBundle();
        // The whole body is encrypted as one piece before any attachment is handled; a null or
        // empty result stops the task before anything is sent.
        byte[] encryptedBody = transport.encryptDataToSend(body.getBytes());
        if ((encryptedBody == null) || encryptedBody.length == 0) {
            GTLog.DBGPRINTF(12, TAG, " Error - No Encrypted Data to Send\n");
            reportError(" Error - No Encrypted Data to Send");
            return;
        }

        int messageType = 0;
        // With no files the type is 9, otherwise 1. Only 9 has the 8 bit set, and the check after
        // the first send uses that bit to finish early.
        if ( (files == null) || (files.length == 0) ) {
            GTLog.DBGPRINTF(16, TAG, " No File Attachements to send. Just Parameters \n");
            messageType = 9;

        } else {
            messageType = 1;
        }

        bundle.putString("interd_data_body", android.util.Base64.encodeToString(encryptedBody, android.util.Base64.DEFAULT));
        bundle.putInt("interd_message_type", messageType);
        bundle.putInt("interd_front_request_type", requestType);
        // Now to send a simple message

        int result = sender.sendBundle(destination, command, bundle);
        // Any result other than 1 is a failure, and the attachments are then never requested.
        if (result != 1) {
            reportError(" Error - Send Data Failed with error = " + result);
            return;
        }

        // Without attachments the single message completes the send
        if ((messageType & 8) == 8 ) {
            reportSuccess();
            return;
        }

        for (int i = 0; i < files.length; i++) {
            GTLog.DBGPRINTF(16, TAG, " Number Files to send = " + files.length + "\n");
            String filename = files[i];
            boolean lastFile = i == (files.length - 1);
            // After each listener call, the values read back from these two holders give the block
            // length and the file's total size.
            IntHolder fileDataLen = new IntHolder(8192);
            IntHolder fileSizeBytes = new IntHolder(0);
            byte[] fileData = new byte[8192];
            boolean moreData = true;
            int totalRead = 0;
            int previousRead = 0;

            while (moreData) {
                bundle = buildHeaderBundle();

                boolean keepSending;
                if (expectReply) {
                    // Sending for an outgoing request (client side)
                      keepSending = clientListener.onReadyToSendAttachmentData(fileData, fileDataLen, filename, fileSizeBytes, true, requestId);
                } else {
                    // Sending for an incoming request (server side)
                    keepSending = serverListener.onReadyToSendAttachmentData(fileData, fileDataLen, filename, fileSizeBytes, true, requestId);
                }
                if (!keepSending) {
                    reportError(" Error - Requesting File Data Failed with error = " + keepSending);
                    return;
                }

                int fileSize = fileSizeBytes.getValue();
                // From the second block on, the size saved after the previous block is used, so
                // the size reported with the first block decides when the file ends.
                if (previousRead != 0) {
                    fileSize = previousRead;
                }

                totalRead += fileDataLen.getValue();

                // Encrypt the whole buffer when full, otherwise only the bytes actually read.
                byte[] chunk;
                // A full block is encrypted straight from the buffer. A shorter block is first
                // copied into an array of exactly its length, so bytes left in the buffer past the
                // read length are not sent. If the listener returns 8192, 8192 and 3616 bytes,
                // only the third block is copied.
                if (fileDataLen.getValue() == 8192) {
                    chunk = transport.encryptDataToSend(fileData);
                } else {
                    chunk = new byte[fileDataLen.getValue()];
                    System.arraycopy(fileData, 0, chunk, 0, fileDataLen.getValue());
                    chunk = transport.encryptDataToSend(chunk);
                }

                if ((chunk == null) || chunk.length == 0) {
                    GTLog.DBGPRINTF(12, TAG, " Error - No Encrypted Data to Send\n");
                    reportError("Error - No Encrypted Data to Send");
                    return;
                }

                bundle.putString("interd_data_body", Base64.encodeToString(chunk, Base64.DEFAULT));
                bundle.putString("interd_data_filename", filename);
                // Once the running total reaches the file size, the block is marked 6, or 14 for
                // the last file; earlier blocks are marked 2. With a size of 20000, totals of 8192
                // and 16384 give 2, and 20000 gives 6 or 14.
                if (totalRead >= fileSize) {
                    messageType = 6;
                    moreData = false;
                    if (lastFile) {
                        // Indicate the reply completed
                        messageType = 14;
                    }
                } else {
                    messageType = 2;
                }
                bundle.putInt("interd_message_type", messageType);

                result = sender.sendBundle(destination, command, bundle);
                if (result != 1) {
                    reportError(" Error - Send Data Failed with error = " + result);
                    return;
                }

                previousRead = fileSize;
            }
        }
        // Reached only after every block of every file was sent with result 1.
        reportSuccess();
    }
}
