/*
 * Holds the item list, text, background and separator values, and position for a picker, and
 * carries them across Android Parcels. The nested Builder collects values over defaults and
 * build() copies them into a PickerSettings; writeToParcel and the Parcel constructor, reached
 * through CREATOR, write and restore the same six fields in one fixed order.
 */
package co.lorbemex.android.ui.picker

import android.os.Parcel
import android.os.Parcelable
import co.lorbemex.android.ui.UiResourceIds

class PickerSettings : Parcelable {

    var items: List<String>? = null
    var colorTextCenter: Int
    var colorTextNoCenter: Int
    var backgroundColor: Int
    var position: Int
    var separatorColor: Int

    private constructor(builder: Builder) {
        items = builder.mItems
        colorTextCenter = builder.colorTextCenter
        colorTextNoCenter = builder.colorTextNoCenter
        backgroundColor = builder.backgroundColor
        position = builder.position
        separatorColor = builder.separatorColor
    }

    /**
     * Fields are read in exactly the order writeToParcel wrote them, so adding or reordering a
     * field means changing both methods together.
     */
    private constructor(parcel: Parcel) {
        if (items != null) {
            parcel.readStringList(items)
        } else {
            items = ArrayList<String>()
            // readStringList fills the list it is given in place, so a list has to exist before
            // reading.
            parcel.readStringList(items)
        }
        colorTextCenter = parcel.readInt()
        colorTextNoCenter = parcel.readInt()
        backgroundColor = parcel.readInt()
        position = parcel.readInt()
        separatorColor = parcel.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(items)
        dest.writeInt(colorTextCenter)
        dest.writeInt(colorTextNoCenter)
        dest.writeInt(backgroundColor)
        dest.writeInt(position)
        dest.writeInt(separatorColor)
    }

    /**
     * separatorColor has no with-method here and stays 0 unless its public var is set directly.
     */
    class Builder {

        var mItems: List<String>? = null
        var colorTextCenter = UiResourceIds.color.ujet_primary
        var colorTextNoCenter = UiResourceIds.color.ujet_disabled
        var backgroundColor = UiResourceIds.color.ujet_background
        var position = 0
        var separatorColor = 0

        fun build(): PickerSettings {
            return PickerSettings(this)
        }

        fun withBackgroundColor(backgroundColor: Int): Builder {
            this.backgroundColor = backgroundColor
            return this
        }

        /**
         * Item list and position are always set together; withItems(listOf("a", "b"), 1) stores
         * two items and position 1.
         */
        fun withItems(mItems: List<String>, position: Int): Builder {
            this.mItems = mItems
            this.position = position
            return this
        }

        fun withItems(mItems: Array<String>, position: Int): Builder {
            // asList returns a list backed by the array, so later writes to the array show through
            // the list.
            this.mItems = mItems.asList()
            this.position = position
            return this
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static Java field, which Android's Parcelable mechanism
         * looks up by name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PickerSettings> = object : Parcelable.Creator<PickerSettings> {
            override fun createFromParcel(source: Parcel): PickerSettings {
                return PickerSettings(source)
            }

            override fun newArray(size: Int): Array<PickerSettings?> {
                return arrayOfNulls(size)
            }
        }
    }
}
