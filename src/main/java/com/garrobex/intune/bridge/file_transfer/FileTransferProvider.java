package com.garrobex.intune.bridge.file_transfer;

import android.content.Context;

import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog;

import com.garrobex.intune.bridge.preference.BridgePreferences;
import com.garrobex.intune.bridge.utils.BridgeUtils;
import com.garrobex.intune.bridge.utils.FileData;
import com.solmetro.gd.file.FileInputStream;
import com.solmetro.gd.icc.GDService;
import com.solmetro.gd.icc.GDServiceException;
import com.solmetro.gd.icc.GDServiceListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Handles incoming file transfer messages from Dynamics and holds onto the resulting file.
 *
 * Files are loaded from the GD file system and copied to application local storage.
 */
public class FileTransferProvider implements GDServiceListener {

  /**
   * Received file messages, keyed by normalized file name.
   */
  private Map<String, FileData> pendingFiles = new HashMap<>();

  private Context context;
  private TransferState state = TransferState.READY_TO_RECEIVE;
  /**
   * Copied on each change, so the notify thread iterates safely while listeners are added or
   * removed.
   */
  private List<FileReadyListener> listeners = new CopyOnWriteArrayList<>();
  private File receivedFile;
  private static final String TAG = "c";
  private static FileTransferProvider instance;

  /**
   * Only the peer-to-peer instance registers as GD service listener, and getInstance always passes
   * true. A registration failure is only logged, and the instance then receives no messages.
   */
  private FileTransferProvider(boolean isPeerToPeer) {
    if (!isPeerToPeer) {
      return;
    }
    try {
      GDService.setServiceListener(this);
    } catch (final GDServiceException e) {
      BBDAppKineticsBridgeLog.detail(TAG + ": FileTransferProvider: " + e);
    }
  }


  /**
   * Given a file from the GD file system, copy it to private storage. Local file
   * path built using pattern: {@code <filesDir>/<normalized filename>}
   *
   * @param gdFilePath file present on the GD file system.
   */
  private File copyToFilesDir(String gdFilePath) throws IOException {
    // The source is read through the GD file classes, while the copy goes through plain java.io
    // into the app's files directory. The destination name is normalized so it matches the
    // pending-files key.
    final com.solmetro.gd.file.File gdFile = new com.solmetro.gd.file.File(gdFilePath);
    final FileInputStream source = new FileInputStream(gdFile);

    final String filePath = String.format(Locale.US,
        "%s/%s",
        this.context.getFilesDir().getAbsolutePath(),
        normalizeFileName(gdFile.getName()));
    final File destinationFile = new File(filePath);
    final FileOutputStream destination = new FileOutputStream(destinationFile);

    byte[] buffer = new byte[4096];
    try {
      while (source.available() > 0) {
        destination.write(buffer, 0, source.read(buffer));
      }
    } finally {
      source.close();
      destination.close();
    }

    return destinationFile;
  }

  /**
   * Provides an instance of {@link FileTransferProvider}.
   */
  public static FileTransferProvider getInstance() {
    // Created on the first call, and creating it registers this as the GD service listener.
    if (FileTransferProvider.instance == null) {
      FileTransferProvider.instance = new FileTransferProvider(true);
    }
    return FileTransferProvider.instance;
  }

  /**
   * Normalizes the file extension so it can match the keys of pending files.
   *
   * @param fileName Name of the file to normalize
   */
  String normalizeFileName(String fileName) {
    // Normalize file extension to be all lowercase for consistency.
    final int extensionIndex = fileName.lastIndexOf(".");

    // Only the part from the last dot is lowercased, so "Report.Final.DOCX" becomes
    // "Report.Final.docx". A name with no dot is returned unchanged.
    if (extensionIndex != -1) {
      return fileName.substring(0, extensionIndex) + fileName
          .substring(extensionIndex)
          .toLowerCase();
    }
    return fileName;
  }

  /**
   * Removes all pending entries that have expired.
   */
  public void removeExpiredEntries() {
    // Iterator.remove lets entries be dropped during iteration without a
    // ConcurrentModificationException.
    final Iterator<Map.Entry<String, FileData>> entryIterator = pendingFiles.entrySet().iterator();

    while (entryIterator.hasNext()) {
      Map.Entry<String, FileData> entry = entryIterator.next();
      long receivedTime = entry.getValue().getReceivedTimestamp();
      long currentTimestamp = new Date().getTime();

      long timeDifferenceMillis = currentTimestamp - receivedTime;
      // toMinutes truncates, so an entry goes only after 121 whole minutes, e.g. 7,260,000 ms. An
      // entry that is 120 min 59 s old is kept.
      long timeDifferenceMinutes = TimeUnit.MILLISECONDS.toMinutes(timeDifferenceMillis);


      //currently has 120 minutes ttl
      if (timeDifferenceMinutes > 120L) {
        entryIterator.remove();
      }
    }

  }

  /**
   * Checks the current state of the transfer process
   * @return the current transfer state
   */
  public synchronized TransferState getState() {
    return state;
  }

  /**
   * Retrieves the most recently cached file
   * @return the most recently cached file
   */
  public synchronized File getReceivedFile() {
    return receivedFile;
  }

  /**
   * Returns the live map, not a copy, so callers see and change the same entries.
   */
  public Map getPendingFiles() {
    return this.pendingFiles;
  }

  public synchronized void removeListener(FileReadyListener messageListener) {
    BBDAppKineticsBridgeLog.detail(TAG + ": removeListener: ");
    if(messageListener == null) {
      return;
    }
    listeners.remove(messageListener);
  }

  public void setContext(Context context) {
    this.context = context;
  }

  public synchronized void setState(TransferState state) {
    this.state = state;
  }

  public synchronized void addListener(FileReadyListener messageListener) {
    BBDAppKineticsBridgeLog.detail(TAG + ": setListener: ");
    if(messageListener == null) {
      return;
    }
    // Duplicate registrations are ignored, so each listener is told once per file.
    if (!listeners.contains(messageListener)) {
      listeners.add(messageListener);
    }
  }

  public synchronized void setReceivedFile(File file) {
    this.receivedFile = file;
  }

  /**
   * Method which gives information about successful transmission between peer apps
   */
  @Override
  public void onMessageSent(String application, String requestId, String[] attachments) {
    BBDAppKineticsBridgeLog.detail(TAG + ": onMessageSent: " + application);
  }

  @Override
  public void onReceiveMessage(String application, String service, String version, String method,
                               Object params, String[] attachments, String requestId) {
    // Expects at least one attachment, and a message without one is dropped. The first is both
    // logged and used as the received file.
    if (attachments.length == 0) {
      return;
    }
    BBDAppKineticsBridgeLog.detail(
        TAG +
            String.format(
                ": onReceiveMessage: application %s | service %s | version %s | method %s | params %s " +
                    "| attachments %s | requestId %s",
                application,
                service,
                version,
                method,
                params,
                attachments[0],
                requestId));

    // When file transfer is disabled in preferences, the message is dropped without being recorded
    // or copied.
    if (!BridgePreferences.isFileTransferEnabled(context)) {
      return;
    }


    final String filePath = attachments[0];
    final String fileName = normalizeFileName(new File(filePath).getName());
    FileData fileData = new FileData(
        application,
        service,
        version,
        method,
        params,
        attachments,
        requestId,
        new Date().getTime());

    //clear expired cache entries
    removeExpiredEntries();
    // Pruning runs before the insert, so the new entry is never removed on arrival. A later file
    // with the same normalized name replaces the earlier entry.
    pendingFiles.put(fileName, fileData);

    // Must run before the copy, so whatever it clears cannot include the new file.
    BridgeUtils.deleteLocalFiles(this.context);
    try {
      setReceivedFile(copyToFilesDir(filePath));
    } catch (final IOException ex) {
      BBDAppKineticsBridgeLog.detail(TAG + ": onReceiveMessage: " + ex);
      // On copy failure the entry stays pending and no listener is told. An earlier received file
      // that the cleanup above deleted is no longer offered.
      if (getReceivedFile() != null && !getReceivedFile().exists()) {
        setReceivedFile(null);
        setState(TransferState.READY_TO_RECEIVE);
      }
      return;
    }

    // Set only after a successful copy, so READY_TO_SEND means getReceivedFile refers to the new
    // copy.
    setState(TransferState.READY_TO_SEND);
    BBDAppKineticsBridgeLog.detail(TAG + ": onReceiveMessage: " + this.listeners);
    // Listeners run on a new thread rather than the GD callback thread, so a slow listener does
    // not hold up delivery.
    new Thread(new Runnable() {

      @Override
      public void run() {
        for (final FileReadyListener eachListener : listeners) {
          eachListener.onFileReady();
        }
      }
    }).start();

  }

  @Override
  public void onReceivingAttachmentFile(String application, String path, long bytes, String requestId) {
    BBDAppKineticsBridgeLog.detail(
        TAG +
            String.format(
                Locale.US,
                ": onReceivingAttachmentFile: application %s | path %s | size %d | requestId %s",
                application,
                path,
                bytes,
                requestId));
  }

  @Override
  public void onReceivingAttachments(String application, int numberOfAttachments, String requestId) {
    BBDAppKineticsBridgeLog.detail(
        TAG +
            String.format(
                Locale.US,
                ": onReceivingAttachments: application %s | numberOfAttachments %d | requestId %s",
                application,
                numberOfAttachments,
                requestId));
  }

  /**
   * READY_TO_RECEIVE is the initial state. READY_TO_SEND is set once a received file is copied
   * locally.
   */
  public enum TransferState {
    READY_TO_RECEIVE,
    READY_TO_SEND
  }

}
