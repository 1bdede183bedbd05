/*
 * Shows a bottom sheet list whose rows depend on view_type: 1 for float playback speeds, 2 for
 * chapters, 3 for track options, and 4 and 5 for setting keys. newInstance packs the type, an
 * optional selected-index string and the list into the fragment arguments. onViewCreated reads
 * them back and attaches OptionsAdapter, which formats each row by the stored type. A tap hands
 * the raw list item, its position and the type to the listener from setActionCallback, then
 * dismisses the sheet. onDestroyView clears the binding, adapter and listener, so a recreated view
 * needs a new setActionCallback call.
 */
package com.ralronia.aegis.ui.view.internal

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ralronia.aegis.R
import com.ralronia.aegis.core.network.PlayerUtils
import com.ralronia.aegis.core.playback2.ItemActionListener
import com.ralronia.aegis.core.ui.BottomSheetDialogBinding
import com.ralronia.aegis.core.ui.BottomSheetListItemBinding
import com.ralronia.aegis.media.Chapter

@Suppress("UNCHECKED_CAST")
internal class OptionsBottomSheet : BottomSheetDialogFragment() {

    private var binding: BottomSheetDialogBinding? = null
    /**
     * Throws through !! whenever binding is null, that is outside the span from onCreateView to
     * onDestroyView.
     */
    private val requireBinding: BottomSheetDialogBinding
        get() = binding!!
    private var recyclerView: RecyclerView? = null

    private var viewType: Int? = null
    /**
     * For types 1 and 3, the index of the selected entry as a string; null leaves every check icon
     * as laid out.
     */
    private var args: String? = null
    /**
     * Element type varies with viewType: Float, Chapter, track option or String.
     */
    private var items: ArrayList<*>? = null
    private var callback : ItemActionListener? = null

    fun setActionCallback(actionCallBack: ItemActionListener) {
        callback = actionCallBack
    }

    companion object {
        fun newInstance(viewType: Int, args: String?, list: ArrayList<*>): OptionsBottomSheet
        {
            val fragment = OptionsBottomSheet()
            val bundle = Bundle()
            bundle.putInt("view_type", viewType)
            bundle.putString("args", args)
            bundle.putSerializable("list", list)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getTheme(): Int {
        return R.style.NoBackgroundDialogTheme
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme)
        dialog.behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BottomSheetDialogBinding.inflate(inflater, container, false)

        // Copies the host window's layout direction so the sheet follows right-to-left layouts.
        val layout = requireActivity().window.decorView.layoutDirection
        requireBinding.root.setBackgroundResource(R.drawable.vdo_rounded_dialog)
        requireBinding.root.layoutDirection = layout
        requireBinding.root.let {
            return it
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        // Detaching the adapter drops its reference to the fragment from the discarded
        // RecyclerView, since the adapter is an inner class.
        recyclerView?.adapter = null
        recyclerView = null
        callback = null
    }

    override fun onStart() {
        super.onStart()
        (requireView().parent as View).let { parent ->
            BottomSheetBehavior.from(parent).apply {
                // requireView().parent is the sheet container whose layout params carry the
                // BottomSheetBehavior; with skipCollapsed set, dragging down hides the sheet
                // instead of stopping at the collapsed height.
                state = BottomSheetBehavior.STATE_EXPANDED
                skipCollapsed = true
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewType = arguments?.getInt("view_type")
        args = arguments?.getString("args")
        items = arguments?.getSerializable("list") as ArrayList<*>
        // If the layout has no R.id.list view, recyclerView stays null and no rows are shown.
        recyclerView = view.findViewById<RecyclerView?>(R.id.list)?.apply {
            layoutManager = LinearLayoutManager(this@OptionsBottomSheet.context)
        }
        recyclerView?.apply {
            adapter = OptionsAdapter(items)
        }
    }

    private inner class OptionsAdapter(private val items : ArrayList<*>?) :
        RecyclerView.Adapter<OptionViewHolder>() {

        private fun bindItem(holder: OptionViewHolder, position: Int) {
            when (viewType) {
                1 -> {
                    val values = items as ArrayList<Float>
                    // Shows a decimal only when the first decimal digit is non-zero: 1.5 gives 15
                    // mod 10 = 5 and "1.5x", while 2.0 gives 20 mod 10 = 0 and "2x".
                    if ((values[position] * 10).toInt().mod(10) != 0) {
                        holder.titleView.text = String.format("%sx", values[position])
                    }
                    else {
                        holder.titleView.text = String.format("%sx", values[position].toInt())
                    }
                    // Returning here skips the visibility update, so a recycled row keeps the icon
                    // state from its previous binding.
                    if (args == null) return
                    // Marks every row whose value equals the entry at the selected index; a
                    // non-numeric or out-of-range args throws.
                    if (values[position] == values[args!!.toInt()]){
                        holder.iconView.visibility = View.VISIBLE
                    }
                    else{
                        holder.iconView.visibility = View.INVISIBLE
                    }
                }
                3 -> {
                    // The position indexes the filtered list, which matches the original only when
                    // every element is a TrackOption.
                    val values = items?.filterIsInstance<VdoControlViewBase.TrackOption>()
                            as ArrayList<VdoControlViewBase.TrackOption>
                    holder.titleView.text = values[position].toString()
                    if (args == null) return
                    if (values[position] == values[args!!.toInt()]){
                        holder.iconView.visibility = View.VISIBLE
                    }
                    else{
                        holder.iconView.visibility = View.INVISIBLE
                    }
                }
                2 -> {
                    val values = items?.filterIsInstance<Chapter>() as ArrayList<Chapter>
                    holder.titleView.text = String.format(
                        "%s • %s ",
                        values[position].title,
                        PlayerUtils.formatMinutesSeconds(values[position].startTime)
                    )
                    holder.iconView.setImageResource(R.drawable.vdo_ic_player_chapter)
                }
                4, 5 -> {
                    val values = items?.filterIsInstance<String>() as ArrayList<String>
                    // The string is a setting key that PlayerUtils maps to a title resource and an
                    // icon resource.
                    holder.titleView.text = getString(PlayerUtils.getSettingTitle(values[position]))
                    holder.iconView.setImageResource(PlayerUtils.getSettingIcon(values[position]))
                }
            }
        }

        /**
         * This viewType parameter hides the fragment's field; it is always 0 here because
         * getItemViewType is not overridden, so one layout serves every type.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
            val binding = BottomSheetListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return OptionViewHolder(binding)
        }

        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            bindItem(holder, position)
        }

        override fun getItemCount(): Int {
            return items?.size ?: 0
        }
    }

    private inner class OptionViewHolder(binding: BottomSheetListItemBinding) :
        RecyclerView.ViewHolder(binding.root), View.OnClickListener {
        val titleView: TextView = binding.textTitle
        val iconView: ImageView = binding.icon

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            // Passes the element of the unfiltered items list at the adapter position, typed as
            // Any?, leaving the listener to cast it by viewType.
            callback?.onItemAction(items?.get(bindingAdapterPosition),bindingAdapterPosition,
                viewType
            )
            // Dismissing after the callback lets the listener run while the fragment is still
            // attached.
            dismiss()
        }
    }
}
