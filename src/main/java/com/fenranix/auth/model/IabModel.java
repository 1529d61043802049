/*
 * Carries a purchase request to the purchase screen as a Parcelable. The game fills it through
 * setters. It is then written into a Parcel and read back field by field, all four as strings,
 * nulls included.
 */
package com.fenranix.auth.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the game asks to buy: the product, whether the game runs stand-alone, the game's own order
 * reference, and the key Play's signatures are checked with.
 */
public class IabModel implements Parcelable {
    private String productId;
    private String standAlone;
    private String extra;
    private String publicKey;

    public IabModel() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other swaps values between fields.
     */
    private IabModel(Parcel in) {
        productId = in.readString();
        standAlone = in.readString();
        extra = in.readString();
        publicKey = in.readString();
    }

    /**
     * Required by Parcelable so the model put into an intent's Bundle is rebuilt in the receiving
     * activity.
     */
    public static final Creator<IabModel> CREATOR = new Creator<IabModel>() {
        @Override
        public IabModel createFromParcel(Parcel in) {
            return new IabModel(in);
        }

        @Override
        public IabModel[] newArray(int size) {
            return new IabModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(standAlone);
        dest.writeString(extra);
        dest.writeString(publicKey);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getStandAlone() {
        return standAlone;
    }

    public void setStandAlone(String standAlone) {
        this.standAlone = standAlone;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
