/*
 * Lists the cues of a caption search in a RecyclerView. setResults replaces the adapter's own copy
 * of the cues and redraws every row. Each row is the platform's one-line list item showing the
 * cue's start time and text, and a tap passes that row's cue to the consumer given at
 * construction.
 */
package com.ralronia.aegis.ui.view.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.aegis.core.network.PlayerUtils;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;

import java.util.ArrayList;
import java.util.List;

/**
 * The cues a caption search found, as "time  text" rows; a tap hands the cue to the listener.
 */
public class SubtitleResultAdapter extends RecyclerView.Adapter<SubtitleResultAdapter.CueHolder> {
    private final LayoutInflater inflater;
    private final Consumer<SubtitleCue> onCueSelected;
    private final List<SubtitleCue> results = new ArrayList<>();

    public SubtitleResultAdapter(Context context, Consumer<SubtitleCue> onCueSelected) {
        this.inflater = LayoutInflater.from(context);
        this.onCueSelected = onCueSelected;
    }

    /**
     * Copies the cues into the adapter's list, so later changes to the caller's list are not seen;
     * a null list throws.
     */
    public void setResults(List<SubtitleCue> cues) {
        results.clear();
        results.addAll(cues);
        notifyDataSetChanged();
    }

    public void clear() {
        setResults(new ArrayList<>());
    }

    @NonNull
    @Override
    public CueHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CueHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CueHolder holder, int position) {
        SubtitleCue cue = results.get(position);
        // The start time goes to the formatter as an int of milliseconds.
        holder.text.setText(PlayerUtils.INSTANCE.formatTimeMillis((int) cue.getStartTime()) + "  " + cue.getText());
        // The listener is set on each bind, so a recycled row reports the cue now bound to it.
        holder.itemView.setOnClickListener(v -> onCueSelected.accept(cue));
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    static final class CueHolder extends RecyclerView.ViewHolder {
        final TextView text;

        CueHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(android.R.id.text1);
        }
    }
}
