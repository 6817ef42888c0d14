/*
 * Carries InsertView's shown response, as a JSON string, and its current page through a Parcel, so
 * the view can be rebuilt after its state is dropped. The Parcel constructor and writeToParcel
 * must handle the same fields in the same order, after the superclass state.
 */
package com.wellatra.mjsdk.view.insert;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * InsertView's saved state: the response it shows, as JSON, and the page it was on.
 */
public class SaveState extends View.BaseSavedState {
    private final String responseJson;
    private final int currentPage;

    public SaveState(Parcelable superState, String responseJson, int currentPage) {
        super(superState);
        this.responseJson = responseJson;
        this.currentPage = currentPage;
    }

    /**
     * Used only by CREATOR when the framework rebuilds the state from a Parcel.
     */
    private SaveState(Parcel in) {
        super(in);
        // Reads the values back in the order writeToParcel wrote them: the string first, then the
        // int.
        responseJson = in.readString();
        currentPage = in.readInt();
    }

    public String getResponseJson() {
        return responseJson;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(responseJson);
        out.writeInt(currentPage);
    }

    public static final Parcelable.Creator<SaveState> CREATOR = new Parcelable.Creator<SaveState>() {
        @Override
        public SaveState createFromParcel(Parcel in) {
            return new SaveState(in);
        }

        @Override
        public SaveState[] newArray(int size) {
            return new SaveState[size];
        }
    };
}
