/*
 * Holds a row view with no binding logic or stored state.
 */
package app.chat.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
