package com.garrobex.intune.bridge.file_transfer;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;

import com.garrobex.intune.bridge.utils.AppType;
import com.garrobex.intune.bridge.utils.BridgeUtils;
import com.garrobex.intune.bridge.utils.FileData;
import com.garrobex.intune.bridge.utils.GdServiceAction;
import com.solmetro.gd.icc.GDICCForegroundOptions;
import com.solmetro.gd.icc.GDServiceClient;
import com.solmetro.gd.icc.GDServiceClientListener;
import com.solmetro.gd.icc.GDServiceException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends files back to the application that originally sent them, as recorded in the pending
 * files of {@link FileTransferProvider}.
 */
public class FileTransferSender implements GDServiceClientListener {
  private static final String TAG = "e";
  /**
   * Copied on each change, so the message thread iterates safely while listeners are added or
   * removed.
   */
  private List<MessageListener> listeners = new CopyOnWriteArrayList<>();
  private MessageSentListener sentCallback;
  private static FileTransferSender instance;

  /**
   * A registration failure is only logged, and the instance then gets no client callbacks.
   */
  private FileTransferSender() {
    try {
      GDServiceClient.setServiceClientListener(this);
    } catch (final GDServiceException ex) {
      BBDAppKineticsBridgeLog.detail(TAG + ": FileTransferSender: " + ex);
    }
  }

  /**
   * Created on the first call, and creating it registers this as the GD service client listener.
   */
  public static FileTransferSender getInstance() {
    if(FileTransferSender.instance == null) {
      FileTransferSender.instance = new FileTransferSender();
    }
    return FileTransferSender.instance;
  }

  /**
   * Told once GD reports a message as sent.
   */
  public void setSentCallback(MessageSentListener sentCallback) {
    this.sentCallback = sentCallback;
  }

  public synchronized void removeListener(MessageListener messageListener) {
    BBDAppKineticsBridgeLog.detail(TAG + ": removeListener()");
    if(messageListener == null) {
      return;
    }
    listeners.remove(messageListener);
  }

  /**
   * Sends the given files back to the application that sent the matching pending file.
   *
   * @param uris file paths to send; the first one is matched against the pending files.
   * @return false if no matching pending file exists or it came through the transfer file service.
   */
  public boolean sendFilesToDynamics(String[] uris) {
    final Map cachedFiles = FileTransferProvider.getInstance().getPendingFiles();
    // Only the first path is used for the lookup, normalized like the keys of the pending files.
    final String fileName = FileTransferProvider.getInstance().normalizeFileName(uris[0]);
    // True for names ending in .docx, .xlsx or .pptx, in any case.
    final boolean isDocx = fileName.toLowerCase().matches(".*\\.(doc|xls|ppt)x$");
    // Drops the last character, so "report.docx" becomes "report.doc" and an edited file can match
    // a pending original in the older format.
    final String fileNameWithoutX = fileName.replaceFirst(".$", "");
    BBDAppKineticsBridgeLog.detail(
        TAG + String.format(
            ": sendFilesToDynamics: map %s | fileName %s | fileNameWithoutX %s",
            cachedFiles,
            fileName,
            fileNameWithoutX));

    // Drop expired entries before looking up the file.
    FileTransferProvider.getInstance().removeExpiredEntries();

    GdServiceAction serviceType;
    Object params;
    String application;

    // The exact name is tried first. The name without the x is tried only for those three
    // extensions.
    if (cachedFiles.containsKey(fileName)) {
      final FileData entry = (FileData) cachedFiles.get(fileName);
      // A file that arrived through the transfer-file service is not sent back, and false is
      // returned just as for a missing entry.
      if (entry.getService().equals(GdServiceAction.TRANSFER_FILE.getPackageName())) {
        return false;
      }
      application = entry.getApplication();
      params = entry.getParams();
      // Both branches reply with SAVE_EDITED_FILE to the app that sent the original, reusing its
      // params.
      serviceType = GdServiceAction.SAVE_EDITED_FILE;

    } else if (isDocx && cachedFiles.containsKey(fileNameWithoutX)) {
      final FileData entry = (FileData) cachedFiles.get(fileNameWithoutX);
      if (entry.getService().equals(GdServiceAction.TRANSFER_FILE.getPackageName())) {
        return false;
      }
      application = entry.getApplication();
      params = entry.getParams();
      serviceType = GdServiceAction.SAVE_EDITED_FILE;

    } else {
      return false;

    }
    BBDAppKineticsBridgeLog.detail(
        TAG +
            String.format(
                ": sendFilesToDynamics: address %s | params %s | serviceType %s",
                application,
                params,
                serviceType));


    // Once a matching entry is found, true is returned even if sending fails. Failures are only
    // logged.
    try {
      GDServiceClient.sendTo(application, serviceType.getPackageName(),
          serviceType.getVersion(), serviceType.getServiceName(), params,
          uris, GDICCForegroundOptions.PreferPeerInForeground);

    } catch (final GDServiceException ex) {
      // Other recipients get no retry. The first exception is logged after the retry attempt.
      if (application.equals(AppType.WORK.getPackageName())) {
        // Retry with the WORK_ENT application when sending to WORK fails.
        try {
          GDServiceClient.sendTo(AppType.WORK_ENT.getPackageName(), serviceType
                  .getPackageName(),
              serviceType.getVersion(), serviceType.getServiceName(), params,
              uris, GDICCForegroundOptions.PreferPeerInForeground);
        } catch (final GDServiceException e1) {
          BBDAppKineticsBridgeLog.detail(TAG + ": sendFilesToDynamics: " + e1);
        }
      }
      BBDAppKineticsBridgeLog.detail(TAG + ": sendFilesToDynamics: " + ex);
    }

    return true;
  }

  public synchronized void addListener(MessageListener messageListener) {
    BBDAppKineticsBridgeLog.detail(TAG + ": setListener()");
    if(messageListener == null) {
      return;
    }
    // Duplicate registrations are ignored, so each listener is called once per message.
    if (!listeners.contains(messageListener)) {
      listeners.add(messageListener);
    }
  }

  /**
   * GD reports back on the status of file transfer to Dynamics
   *
   * @param application application is the peer app
   * @param requestId   requestId is the unique id of the request being sent
   * @param files       paths of the files that were sent
   */
  @Override
  public void onMessageSent(String application, String requestId, String[] files) {
    BBDAppKineticsBridgeLog.detail(
        TAG +
            String.format(
                ": onMessageSent: application %s | requestId %s | attachments %s",
                application,
                requestId,
                files));
    // Runs on every sent report from GD, before the optional callback.
    BridgeUtils.deleteSecureFiles();
    if(sentCallback != null) {
      sentCallback.onSent();
    }
  }

  /**
   * Called when a peer application sends a message; forwards it to all registered listeners
   * on a new thread.
   *
   * @param appId     used to identify peer application that sent
   * @param params    userinfo sent back from peer
   * @param uris      attachment paths
   * @param requestId to identify proper context
   */
  @Override
  public void onReceiveMessage(String appId, Object params, String[] uris, String requestId) {
    // A null attachment array is rejected before logging. An empty array is still passed to
    // listeners.
    if (uris == null) {
      BBDAppKineticsBridgeLog.error(
          TAG + ": onReceiveMessage: cannot proceed, file attachment info cannot be null");
      return;
    }

    BBDAppKineticsBridgeLog.detail(
        TAG +
            String.format(
                ": onReceiveMessage: application %s | params %s | attachments %s | requestId %s",
                appId,
                params,
                uris,
                requestId));

    // Listeners run on a new thread, so they must not touch views directly.
    new Thread(new Runnable() {
      @Override
      public void run() {
        for (final MessageListener eachListener : listeners) {
          eachListener.onReceiveMessage(appId, params, uris, requestId);
        }
      }
    }).start();
  }

  @Override
  public void onReceivingAttachmentFile(String application, String path, long bytes, String requestId) {
    BBDAppKineticsBridgeLog.detail(TAG + ": onReceivingAttachmentFile: ");
  }

  @Override
  public void onReceivingAttachments(String application, int numberOfAttachments, String requestId) {
    BBDAppKineticsBridgeLog.detail(TAG + ": onReceivingAttachments: ");
  }
}
