/*
 * One segment of a vibration pattern: a buzz or a pause, with a duration bucket that converts to
 * milliseconds. It is Parcelable: writeToParcel writes the type ordinal and then the duration
 * ordinal, and CREATOR reads them back in that same order.
 */
package com.solrelix.mibandsdk.model

import android.os.Parcel
import android.os.Parcelable

class Vibration(
        val type: SegmentType,
        val duration: VibrationDuration) : Parcelable {

    enum class SegmentType{
        VIBRATION,
        PAUSE
    }

    enum class VibrationDuration {
        SHORT,
        MEDIUM,
        LONG;

        companion object {
            /**
             * SHORT gives 160 ms, MEDIUM 300 ms and LONG 600 ms. VibrationController uses these
             * values as timer delays between commands.
             */
            fun getDurationInMillis(duration: VibrationDuration): Long {
                return when (duration) {
                    SHORT -> 160
                    MEDIUM -> 300
                    LONG -> 600
                }
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Vibration> = object : Parcelable.Creator<Vibration> {
            override fun createFromParcel(parcel: Parcel): Vibration {

                // Enum constants are rebuilt from their ordinals, so reordering either enum
                // changes what a written parcel means. An out-of-range int throws
                // ArrayIndexOutOfBoundsException.
                val vibrationType = SegmentType.values()[parcel.readInt()]
                val duration = VibrationDuration.values()[parcel.readInt()]

                return Vibration(vibrationType, duration)
            }

            override fun newArray(size: Int): Array<Vibration?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(this.type.ordinal)
        parcel.writeInt(this.duration.ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }
}
