/*
 * Takes a file shared into the app with ACTION_SEND, copies it into the secure container and hands
 * its name to FileTransferSender to pass on to another app. The send starts in one of two ways: on
 * a background thread straight from onCreate when the CSR status is already Success, or later from
 * onBridgeStateChanged once the bridge reports Ready. If the sender returns false, a local
 * broadcast reaches ShareMenuReceiver, which fills the fragment's RecyclerView with a grouped list
 * of service providers plus the copied file names. When the sender calls onSent, the task is
 * finished and removed.
 */
package com.garrobex.intune.bridge.file_transfer

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary.BBDAppKineticsLibraryState
import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLibrary.csrUpdateStatus
import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog
import blackberry.intune.appkineticsbridgelibrary.services.BBDServiceDiscovery
import blackberry.intune.appkineticsbridgelibrary.services.BBDServiceProvider
import blackberry.intune.appkineticsbridgelibrary.services.BBDServiceType
import com.garrobex.intune.bridge.R
import com.garrobex.intune.bridge.appkinetics.AppKineticsBridgeManager
import com.garrobex.intune.bridge.appkinetics.BridgeStateListener
import com.garrobex.intune.bridge.utils.AppType
import com.garrobex.intune.bridge.utils.GdServiceAction
import com.microsoft.intune.mam.client.content.MAMBroadcastReceiver
import java.io.FileInputStream
import java.io.IOException
import java.util.TreeMap
import java.util.Vector

class FileFragment : Fragment(), BridgeStateListener, MessageListener, MessageSentListener {

    private var menuCache: HashMap<Any, Any>? = null
    /**
     * Assigned only in sendFilesToDynamics, before the share menu broadcast is sent from there.
     * getFiles reads it, and any read before that assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var files : Array<String>
    /**
     * Created and registered in onCreate, unregistered in onDestroy.
     */
    private lateinit var broadcastReceiver: MAMBroadcastReceiver

    /**
     * The name is checked first, so an invalid name throws IOException before any descriptor is
     * opened or container file is created. After that, the URI is opened read-only and its bytes
     * are streamed into a container file of that name, which is returned.
     */
    private fun saveFileToSecureContainer(context: Context, uri: Uri): com.solmetro.gd.file.File {
        BBDAppKineticsBridgeLog.detail("$TAG: saveFileToSecureContainer: $uri")
        val fileName = containerFileName(uri)
        val parcelFileDescriptor = context.contentResolver.openFileDescriptor(uri, "r")
        val fileDescriptor = parcelFileDescriptor!!.fileDescriptor
        val file = com.solmetro.gd.file.File(fileName)
        val fileOutputStream = com.solmetro.gd.file.FileOutputStream(file)
        val fileInputStream = FileInputStream(fileDescriptor)
        val buffer = ByteArray(4096)
        // Data is copied in 4096-byte chunks until read reports the end, and each write uses the
        // count returned by read, so a short final chunk writes only the bytes actually read.
        try {
            var count = fileInputStream.read(buffer)
            while (count != -1) {
                fileOutputStream.write(buffer, 0, count)
                count = fileInputStream.read(buffer)
            }
        } finally {
            fileInputStream.close()
            fileOutputStream.close()
        }
        return file
    }

    private fun containerFileName(uri: Uri): String {
        val name = uri.lastPathSegment?.substringAfterLast('/') ?: ""
        if (name.isEmpty() || name == "." || name == "..") {
            throw IOException("Invalid file name in $uri")
        }
        return name
    }

    /**
     * Only an ACTION_SEND intent is handled, and only its first clip item. The URI's host must be
     * listed in allowedPackages. The file is copied and its single name is offered to
     * FileTransferSender, and if that returns false the share menu is requested instead. This can
     * run on an AsyncTask thread; LocalBroadcastManager still delivers the menu broadcast on the
     * main thread, so the receiver can touch views.
     */
    private fun sendFilesToDynamics() {
        val intent = activity?.intent
        val action = intent?.action
        BBDAppKineticsBridgeLog.detail("$TAG: sendFilesToDynamics: $action")
        if (Intent.ACTION_SEND == action) {
            val clipData = intent?.clipData
            val item = clipData?.getItemAt(0)
            val uri = item?.uri
            val host = uri?.host
            // For a content URI the host is the provider authority, and it must match an entry
            // exactly. A null host, from missing clip data or URI, is rejected too, because the
            // list holds no null.
            if (!allowedPackages.contains(host)) {
                BBDAppKineticsBridgeLog.detail(("${TAG}sendFilesToDynamics: Host is not in allowed app list to send file$host"))
                return
            }
            // With no URI or no context, no copy is made and a File built from an empty name is
            // used. An IOException from the name check or the copy ends the send after logging.
            val file = try {
                uri?.let { sharedUri -> context?.let { saveFileToSecureContainer(it, sharedUri) } }
                ?: com.solmetro.gd.file.File("")
            } catch (e: IOException) {
                BBDAppKineticsBridgeLog.detail("$TAG: sendFilesToDynamics: $e")
                return
            }
            files = arrayOf(file.name)
            val sender = FileTransferSender.getInstance()
            if (!sender.sendFilesToDynamics(files)) {
                context?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(Intent(shareMenuAction)) }
            }
        } else {
            BBDAppKineticsBridgeLog.detail("$TAG: sendFilesToDynamics: no ACTION_SEND")
        }
    }

    override fun onBridgeStateChanged(state: BBDAppKineticsLibraryState) {
        BBDAppKineticsBridgeLog.detail("$TAG: onStateChanged: $state")
        // Only the Ready state starts a send. Every other state is just logged.
        if (state == BBDAppKineticsLibraryState.BBDAppKineticsLibrary_Progress_Ready) sendFilesToDynamics()
    }

    override fun onSent() {
        activity?.finishAndRemoveTask()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        BBDAppKineticsBridgeLog.detail("$TAG: onCreate: $bundle")
        broadcastReceiver = ShareMenuReceiver()
        // The receiver is registered before either send path can start, so a menu broadcast sent
        // by the background send is not missed.
        context?.let { LocalBroadcastManager.getInstance(it).registerReceiver(broadcastReceiver, IntentFilter(shareMenuAction)) }
        // Told when the file is sent, on either send path below, so the task closes.
        FileTransferSender.getInstance().setSentCallback(this)
        val manager = AppKineticsBridgeManager.getInstance()
        if (manager.csrStatus === csrUpdateStatus.Success) {
            BBDAppKineticsBridgeLog.detail("$TAG: onCreate: library ready")
            // The copy runs off the main thread. The early return skips listener registration,
            // because the send has already started.
            AsyncTask.execute { sendFilesToDynamics() }
            return
        }
        BBDAppKineticsBridgeLog.detail("$TAG: onCreate: library not ready")
        // Without a ready library, sending waits for the Ready callback in onBridgeStateChanged.
        AppKineticsBridgeManager.getInstance().addListener(this)
        FileTransferSender.getInstance().addListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        BBDAppKineticsBridgeLog.detail("$TAG: onCreateView: $bundle")
        return inflater.inflate(R.layout.fragment_file, viewGroup, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        BBDAppKineticsBridgeLog.detail("$TAG: onDestroy: ")
        AppKineticsBridgeManager.getInstance().removeListener(this)
        FileTransferSender.getInstance().removeListener(this)
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(broadcastReceiver) }
    }


    /**
     * This is an inner class so it can reach the fragment's view, files and getString.
     */
    inner class ShareMenuReceiver: MAMBroadcastReceiver() {

        /**
         * Providers for the three services are gathered into a map keyed by app and then flattened
         * into a header followed by its items. For example, if Work offers email and save, app X
         * offers save, and A and B offer transfer, the result is: Work header, email, save, X
         * header, save, copy header, A, B.
         */
        private fun buildShareMenu(): List<ShareMenuEntry> {
            // The comparator ignores name, so providers with the same address share one key. The
            // name kept is the one from the first insertion.
            data class DynamicsApp(
                val name: String,
                val address: String = ""
            )

            // BlackBerry Work apps come first, the entry without an address last
            // (rank, address), so each app compares equal only to itself and gets one header
            class DynamicsAppComparator: Comparator<DynamicsApp> {

                private fun order(app: DynamicsApp) = when (app.address) {
                    AppType.WORK.packageName, AppType.WORK_ENT.packageName -> 0
                    "" -> Int.MAX_VALUE
                    else -> 1
                }

                override fun compare(a1: DynamicsApp, a2: DynamicsApp): Int {
                    return compareValuesBy(a1, a2, { order(it) }, { it.address })
                }

            }

            // populate menu
            val menu = TreeMap<DynamicsApp, MutableList<ShareMenuItem>>(DynamicsAppComparator())
            // Within each header, items follow this service order and then the discovery order of
            // the providers.
            val services = listOf(GdServiceAction.SEND_EMAIL, GdServiceAction.SAVE_FILES, GdServiceAction.TRANSFER_FILE)
            for (serviceInfo in services) {
                val providers = BBDServiceDiscovery.getServiceProvidersFor(serviceInfo.packageName, serviceInfo.version, BBDServiceType.GD_SERVICE_TYPE_APPLICATION) as Vector<BBDServiceProvider>
                if ( providers.isNotEmpty()) {
                    // This app's own package is dropped, so it never offers itself as a target.
                    val otherProviders = providers.filter { it.address != "com.garrobex.intune.bridge" }

                    for (p in otherProviders) {
                        // Every TRANSFER_FILE provider maps to the same empty-address key and is
                        // grouped under one header titled by R.string.copy. The adapter shows each
                        // provider's own name and icon under it.
                        val app = if (serviceInfo == GdServiceAction.TRANSFER_FILE)
                            DynamicsApp(getString(R.string.copy))
                        else
                            DynamicsApp(p.name, p.address)

                        val itemList = menu.getOrPut(app) { mutableListOf() }
                        itemList.add(ShareMenuItem(serviceInfo, p))

                    }
                } else {
                    // One toast is shown for each service with no providers, so up to three can
                    // appear in a single build.
                    Toast.makeText(activity, "Providers are empty", Toast.LENGTH_SHORT).show()
                }
            }

            val shareMenu = mutableListOf<ShareMenuEntry>()
            for ((header, items) in menu) {
                shareMenu += ShareMenuHeader(header.name, header.address)
                for (item in items) {
                    shareMenu += item
                }
            }

            return shareMenu
        }

        /**
         * The menu is rebuilt on every broadcast and replaces the adapter. Nothing is shown when
         * the fragment has no view, and a null context sets the adapter to null.
         */
        override fun onMAMReceive(context: Context?, intent: Intent?) {
            val shareMenu = buildShareMenu()
            view?.let {
                // The fragment_file layout must contain recyclerView, or the !! throws.
                val recyclerView: RecyclerView = it.findViewById<RecyclerView>(R.id.recyclerView)!!
                recyclerView.adapter =
                    context?.let { receiverContext -> ShareMenuAdapter(shareMenu, getFiles(this@FileFragment), receiverContext) }
            }
        }
    }

    override fun onReceiveMessage(
        application: String,
        type: Any?,
        attachments: Array<String>,
        requestId: String
    ) {
        BBDAppKineticsBridgeLog.detail("$TAG: onReceiveMessage: ")
    }

    companion object {
        /**
         * This gives the receiver and other callers the names set by the last sendFilesToDynamics.
         */
        fun getFiles(fragment: FileFragment): Array<String> {
            return fragment.files
        }

        /**
         * This lets other code start a send on the caller's thread, with the same checks as the
         * bridge callbacks.
         */
        fun triggerSendFiles(fileFragment: FileFragment) {
            fileFragment.sendFilesToDynamics()
        }
        /**
         * The same string is used to send the broadcast and to build the receiver's IntentFilter,
         * so both always match.
         */
        private var shareMenuAction: String
        private val TAG = FileFragment::class.java.simpleName
        /**
         * These are compared exactly against the shared URI's host. There is no prefix or wildcard
         * matching.
         */
        private val allowedPackages: MutableList<String> =
            ArrayList()
        init {
            shareMenuAction = "SHOW_SHARE_MENU"
            allowedPackages.add("com.microsoft.office.excel")
            allowedPackages.add("com.microsoft.office.excel.excelApplication.provider")
            allowedPackages.add("com.microsoft.office.excel.fileprovider")
            allowedPackages.add("com.microsoft.office.excel.provider")
            allowedPackages.add("com.microsoft.office.onenote")
            allowedPackages.add("com.microsoft.office.onenote.deeplink.Note")
            allowedPackages.add("com.microsoft.office.onenote.emailprovider")
            allowedPackages.add("com.microsoft.office.onenote.provider")
            allowedPackages.add("com.microsoft.office.powerpoint")
            allowedPackages.add("com.microsoft.office.powerpoint.PPTApplication.provider")
            allowedPackages.add("com.microsoft.office.powerpoint.fileprovider")
            allowedPackages.add("com.microsoft.office.powerpoint.provider")
            allowedPackages.add("com.microsoft.office.word")
            allowedPackages.add("com.microsoft.office.word.WordApplication.provider")
            allowedPackages.add("com.microsoft.office.word.fileprovider")
            allowedPackages.add("com.microsoft.office.word.provider")
            allowedPackages.add("com.microsoft.office.officemobile.OfficeMobileApplication.provider")
            allowedPackages.add("com.microsoft.office.officemobile.word.fileprovider")
            allowedPackages.add("com.microsoft.office.officemobile.word.provider")
            allowedPackages.add("com.microsoft.office.officehubrow.provider")
            allowedPackages.add("com.microsoft.onenote.file.provider")
            allowedPackages.add("com.microsoft.teams.provider")
        }
    }

    fun clearMenuCache() {
        menuCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearMenuCache()
    }
}
