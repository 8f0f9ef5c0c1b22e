/*
 * Turns rows of a Cursor into outbreak list items for a RecyclerView. setmCursor swaps the data
 * and refreshes, and getItemCount reports the cursor's rows. onBindViewHolder moves the cursor to
 * each position to fill an icon, a location line and a date line. The context captured in
 * onCreateViewHolder is reused during binding for string lookups, so binding relies on a view
 * holder having been created first. Row clicks pass the adapter position to the handler given at
 * construction.
 */
package org.belrarix.empresi.mobile.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obleria.droidlfv2.utils.FormatUtils;

import java.util.Date;

import org.belrarix.empresi.mobile.android.R;

/**
 * {@link RecyclerView.Adapter} that displays outbreak events from a {@link Cursor}.
 */
public class OutBreaksEventsListAdapter extends RecyclerView.Adapter<OutBreaksEventsListAdapter.OutBreaksViewHolder> {

    private static final String LOG_TAG = OutBreaksEventsListAdapter.class.getSimpleName();
    Cursor mCursor;
    /**
     * List status passed at construction; when it is "S" or "N", each row also shows the sent date
     * from column 4.
     */
    String mStatus;
    Context mContext;

    public interface OutBreakEventClickHandler{
        void onOutBreakEventClicked(int position);
    }

    OutBreakEventClickHandler mOutBreakEventClickHandler;

    public OutBreaksEventsListAdapter(String status, OutBreakEventClickHandler outBreakEventClickHandler) {
        mStatus = status;
        this.mOutBreakEventClickHandler = outBreakEventClickHandler;
    }

    @NonNull
    @Override
    public OutBreaksViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Stored here because onBindViewHolder needs it for localized strings and has no parent to
        // read it from.
        mContext = parent.getContext();
        View view = LayoutInflater.from(mContext).inflate(R.layout.outbreak_list_item, parent, false);
        return new OutBreaksViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OutBreaksViewHolder holder, int position) {

        // Columns used below: 0 and 2 make up the location text, 1 is the status, and 3 and 4 are
        // epoch-millisecond saved and sent times.
        mCursor.moveToPosition(position);
        String status = mCursor.getString(1);
        String dateSaved = mContext.getString(R.string.last_saved_on);
        String dateSent = "";

        dateSaved += " "+ FormatUtils.format_MDY(new Date(mCursor.getLong(3)));

        if ("S".equals(mStatus) || "N".equals(mStatus)) {
            dateSent += ", "+ mContext.getString(R.string.last_sent_on) + " " + FormatUtils.format_MDY(new Date(mCursor.getLong(4)));
        }

        // For example, status "Tentative", column 0 "X" and column 2 "Y" give "Tentative X <in>
        // Y", where <in> is the localized R.string.in text.
        String area = status + " " + mCursor.getString(0) + " " + mContext.getString(R.string.in) + " " + mCursor.getString(2);

        String dateSavedSent = dateSaved + dateSent;
        // Display the outbreak status as an icon
        int resource_id = R.drawable.ic_confirmed;

        // Column 1 must be non-null here. Only "Denied" and "Tentative" select other icons; any
        // other status keeps ic_confirmed.
        if (status.equals("Denied")) {
            resource_id = R.drawable.ic_denied;
        } else if (status.equals("Tentative")) {
            resource_id = R.drawable.ic_tentative;
        }

        holder.imageView.setImageResource(resource_id);
        holder.tvArea.setText(area);
        holder.tvDateSaved.setText(dateSavedSent);
    }

    @Override
    public int getItemCount() {

        // A null or empty cursor reports zero items, so RecyclerView binds no rows until
        // setmCursor supplies data.
        if (mCursor != null && mCursor.getCount() > 0) {
            Log.d(LOG_TAG, "The coursor has items: "+mCursor.getCount());
            return mCursor.getCount();
        } else {
            return 0;
        }
    }

    class OutBreaksViewHolder extends RecyclerView.ViewHolder {
        public final TextView tvArea;
        public final TextView tvDateSaved;
        private ImageView imageView;

        public OutBreaksViewHolder(@NonNull View view) {
            super(view);

            tvArea = (TextView) view.findViewById(R.id.text1);
            tvDateSaved = (TextView) view.findViewById(R.id.text2);
            imageView = (ImageView) view.findViewById(R.id.img);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This is the same index that onBindViewHolder passes to moveToPosition.
                    mOutBreakEventClickHandler.onOutBreakEventClicked(getAdapterPosition());
                }
            });
        }

    }

    /**
     * The adapter only reads the cursor; the caller keeps ownership of it, including closing it.
     */
    public void setmCursor(Cursor mCursor) {
        this.mCursor = mCursor;
        notifyDataSetChanged();
    }


}
