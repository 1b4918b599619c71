/*
 * Lets the user pick one icon type from a single-choice dialog in which each row shows a display
 * text, an author line and the type's on icon. The value is held as an IconType and persisted as
 * its string form. setValue is the path that updates the field, persists and notifies; the dialog
 * result, the initial value and restored instance state all go through it. A tap on a row counts
 * as a positive confirmation, so onDialogClosed applies the tapped index. When the preference is
 * not persistent, the value survives configuration changes through SavedState.
 */
package com.nordadex.android.ramkol.ui.preference;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordadex.android.common.logger.Logger;
import com.nordadex.android.ramkol.R;
import com.nordadex.android.ramkol.utils.IconType;

/**
 * Custom preference for the icon type selection.
 */
public class IconTypePreference extends DialogPreference {
    /**
     * Current selection; null when nothing has been set or null was stored.
     */
    private IconType value;
    /**
     * Index of the row tapped in the open dialog, or -1 when the current value is not among the
     * types.
     */
    private int clickedDialogIndex;
    /**
     * False until the first setValue, which forces that first call to persist even when the value
     * equals the one already held.
     */
    private boolean valueSet;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public IconTypePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public IconTypePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IconTypePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public IconTypePreference(Context context) {
        super(context);
    }

    public void setValue(String value) {
        // TextUtils.equals treats two nulls as equal, so setting null on an unset preference
        // counts as unchanged.
        boolean changed = !TextUtils.equals(getValueText(), value);
        // Proceeds on a real change or on the very first call, but listeners are notified only on
        // a real change. For example, a first call with a value equal to the current one persists
        // it without notifying.
        if (changed || !valueSet) {
            if (value == null) {
                this.value = null;
            } else {
                this.value = IconType.valueOf(value);
            }
            valueSet = true;
            persistString(value);
            if (changed) {
                notifyChanged();
            }
        }
    }

    public void setValueIndex(int index) {
        // The index is a position in IconType.values(), the same order the adapter shows.
        setValue(IconType.values()[index].toString());
    }

    public IconType getValue() {
        return value;
    }

    public String getValueText() {
        return (value == null) ? null : value.toString();
    }

    public int findIndexOfValue(String value) {
        IconType[] iconTypes = IconType.values();
        // Returns the position whose string form equals value, or -1 when none does; a null value
        // never matches and gives -1.
        for (int i = iconTypes.length - 1; i >= 0; i--) {
            if (iconTypes[i].toString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    private int getValueIndex() {
        return findIndexOfValue(getValueText());
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // With -1 no row starts checked.
        clickedDialogIndex = getValueIndex();

        IconTypeAdapter adapter = new IconTypeAdapter(getContext());
        builder.setSingleChoiceItems(adapter, clickedDialogIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clickedDialogIndex = which;

                // Clicking on an item simulates the positive button
                // click, and dismisses the dialog.
                IconTypePreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });

        // The typical interaction for list-based dialogs is to have
        // click-on-an-item dismiss the dialog instead of the user having to
        // press 'Ok'.
        builder.setPositiveButton(null, null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // The index check skips a positive close when no valid row was chosen.
        if (positiveResult && clickedDialogIndex >= 0) {
            String value = IconType.values()[clickedDialogIndex].toString();
            // The change listener may veto the new value, in which case nothing is stored.
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the declared default as a string; onSetInitialValue receives it when nothing is
        // restored.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the current value text is the fallback if nothing has been persisted
        // yet.
        setValue(restoreValue ? getPersistedString(getValueText()) : (String) defaultValue);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();

        // Check whether this Preference is persistent (continually saved)
        if (isPersistent()) {
            // No need to save instance state since it's persistent,
            // use superclass state
            return superState;
        }

        // Create instance of custom BaseSavedState
        final IconTypePreference.SavedState myState = new IconTypePreference.SavedState(superState);
        // Set the state's value with the class member that holds current
        // setting value
        myState.value = getValueText();
        // The saved value is applied through setValue on restore, so it is persisted and listeners
        // are notified like any other change.
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Check whether we saved the state in onSaveInstanceState
        if (state == null || !state.getClass().equals(IconTypePreference.SavedState.class)) {
            // Didn't save the state, so call superclass
            super.onRestoreInstanceState(state);
            return;
        }

        // Cast state to custom BaseSavedState and pass to superclass
        final IconTypePreference.SavedState myState = (IconTypePreference.SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());

        // Set this Preference's widget to reflect the restored state
        setValue(myState.value);
    }

    /**
     * The value is written after the parent state and read back in the same order; both sides must
     * stay in step, or the string is read from the wrong place in the parcel.
     */
    private static class SavedState extends Preference.BaseSavedState {
        String value;

        public SavedState(Parcel source) {
            super(source);

            // Get the current preference's value
            value = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            // Write the preference's value
            dest.writeString(value);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Android uses this creator to rebuild a SavedState from a parcel through the parcel
         * constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Position i draws from IconType.values()[i] and from entry i of both string arrays, so each
     * array needs at least as many items as there are icon types.
     */
    private static class IconTypeAdapter extends ArrayAdapter<IconType> {
        private LayoutInflater inflater;
        private final String[] iconTypeDisplayText;
        private final String[] iconTypeAuthor;

        public IconTypeAdapter(Context context) {
            super(context, R.layout.icon_type_item, IconType.values());
            inflater = LayoutInflater.from(context);

            iconTypeDisplayText = context.getResources().getStringArray(R.array.icon_type_display_text);
            iconTypeAuthor = context.getResources().getStringArray(R.array.icon_type_author);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            IconTypeViewHolder holder;

            // A row is inflated only when no recycled view is given, and its child views are
            // cached in the tag, so recycled rows skip the lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.icon_type_item, parent, false);

                holder = new IconTypeViewHolder();
                holder.displayText = convertView.findViewById(R.id.displayText);
                holder.author = convertView.findViewById(R.id.author);
                holder.icon = convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (IconTypeViewHolder) convertView.getTag();
            }

            holder.displayText.setText(iconTypeDisplayText[position]);
            holder.author.setText(iconTypeAuthor[position]);

            try {
                holder.icon.setImageResource(IconType.values()[position].ic_on);
            } catch (Exception e) {
                // A failure to load the icon is logged and leaves the image view with whatever it
                // showed before, instead of breaking the list.
                Logger.error(e, "Failed to set image from resource");
            }
            // Keeps the row from consuming the touch itself, so the dialog's item click listener
            // receives it.
            convertView.setClickable(false);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Item ids are the positions, which stay stable because the list is the fixed set of
            // icon types.
            return true;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Holds a row's child views so getView looks them up once per inflated row.
     */
    private static class IconTypeViewHolder {
        public TextView displayText;
        public TextView author;
        public ImageView icon;
    }
}
