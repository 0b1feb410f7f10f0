/*
 * Shows the flat list built by ShareMenuReceiver as two kinds of rows, headers and service items,
 * chosen from each entry's type ordinal. A header shows an app name and, when it has an address,
 * that app's icon. An item row shows an icon and label for its service. Clicking an item sends the
 * copied file names to that provider through GDServiceClient.sendTo, and a GDServiceException is
 * only logged.
 */
package com.garrobex.intune.bridge.file_transfer

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import blackberry.intune.appkineticsbridgelibrary.BBDAppKineticsBridgeLog
import com.garrobex.intune.bridge.R
import com.garrobex.intune.bridge.utils.GdServiceAction
import com.solmetro.gd.icc.GDICCForegroundOptions
import com.solmetro.gd.icc.GDServiceClient
import com.solmetro.gd.icc.GDServiceException

class ShareMenuAdapter(private val listItems: List<ShareMenuEntry>, files: Array<String>, private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Any package not in this map falls back to ic_blackberry_dynamics, both for headers and for
     * transfer rows.
     */
    private val iconByPackage:Map<String, Int> = mapOf(
        "com.solmetro.gcs" to R.drawable.ic_blackberry_work,
        "com.solmetro.gcs.g3.enterprise" to R.drawable.ic_blackberry_work_internal,
        "com.solmetro.gdgma" to R.drawable.ic_blackberry_access,
        "com.solmetro.goodconnect" to R.drawable.ic_blackberry_connect,
        "com.solmetro.goodconnect2.enterprise" to R.drawable.ic_blackberry_connect_internal,
        "com.garrobex.gd.tasks" to R.drawable.ic_blackberry_tasks,
        "com.solmetro.watchdox" to R.drawable.ic_blackberry_workspaces,
        "com.garrobex.docstogo.gdapp" to R.drawable.ic_blackberry_docstogo,
        "com.garrobex.gd.notes" to R.drawable.ic_blackberry_notes,
        "com.solmetro.goodshare" to R.drawable.ic_blackberry_share
    )
    /**
     * These names are sent as the attachments on every item click.
     */
    private val files: Array<String> = files

    companion object {
        val TAG = ShareMenuAdapter::class.java.simpleName
    }

    override fun getItemCount() = listItems.size

    /**
     * The ordinal is turned back into a ShareMenuType by fromViewType in both onCreateViewHolder
     * and onBindViewHolder, so the two must agree on the enum order.
     */
    override fun getItemViewType(position: Int) = listItems[position].type.ordinal

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        ShareMenuType.fromViewType(holder.itemViewType).let{
            // The cast holds because onCreateViewHolder only ever creates ShareMenuViewHolder.
            val holder = holder as ShareMenuViewHolder
            when (it) {
                ShareMenuType.HEADER -> {
                    val header = listItems[position] as ShareMenuHeader

                    // An empty address marks the copy group header. Its icon is set to GONE so the
                    // title takes the freed space.
                    if (header.address != ""){
                        holder.iconView.setImageResource(iconByPackage[header.address] ?: R.drawable.ic_blackberry_dynamics)
                        holder.iconView.visibility = View.VISIBLE
                    } else {
                        holder.iconView.visibility = View.GONE
                    }

                    holder.titleView.text = header.name
                }
                else -> {
                    val menuItem = listItems[position] as ShareMenuItem
                    when (menuItem.serviceType) {
                        GdServiceAction.SEND_EMAIL -> {
                            holder.iconView.setImageResource(R.drawable.ic_send_mail)
                            holder.titleView.text = context.resources?.getString(R.string.send_email)
                        }
                        GdServiceAction.SAVE_FILES -> {
                            holder.iconView.setImageResource(R.drawable.ic_save)
                            holder.titleView.text = context.resources?.getString(R.string.save)
                        }
                        GdServiceAction.TRANSFER_FILE -> {
                            // Transfer rows are labelled by provider rather than by service,
                            // because they all sit under one shared header.
                            holder.iconView.setImageResource(iconByPackage[menuItem.provider.address] ?: R.drawable.ic_blackberry_dynamics)
                            holder.titleView.text = menuItem.provider.name
                        }

                        else -> {
                            // Any service outside the three queried by the receiver fails at bind
                            // time.
                            throw IllegalArgumentException("invalid service type")
                        }
                    }


                    // send the files to the chosen application through the selected service
                    holder.itemView.setOnClickListener {
                        try {
                            val params = HashMap<String, Any?>()

                            // The target is the provider's address, the service identity comes
                            // from GdServiceAction, the params map is empty, and the peer is asked
                            // to come to the foreground.
                            GDServiceClient.sendTo(
                                menuItem.provider.address,
                                menuItem.serviceType.packageName,
                                menuItem.serviceType.version,
                                menuItem.serviceType.serviceName,
                                params,
                                files,
                                GDICCForegroundOptions.PreferPeerInForeground
                            )


                        } catch (serviceException: GDServiceException) {
                            BBDAppKineticsBridgeLog.detail("$TAG: setOnClickListener: $serviceException")
                        }


                    }
                }
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        ShareMenuType.fromViewType(viewType).let {
            val layout = when(it){
                // HEADER uses the header layout, and every other type uses the item layout.
                ShareMenuType.HEADER -> R.layout.share_menu_header
                else -> R.layout.share_menu_item
            }

            val v = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            return ShareMenuViewHolder(v)
        }


    }
}
