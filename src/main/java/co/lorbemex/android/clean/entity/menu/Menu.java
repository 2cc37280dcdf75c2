/*
 * A node of the menu tree, filled from JSON by Uson through the field keys below. Its getters
 * stand in defaults for absent data, so callers can chain calls without null checks on the queue
 * deflection list, the SDK menu setting, the channels and the children. The redirect, recording
 * option, after-hours setting, name and key are returned as read and may be null. A menu crosses a
 * Parcel as one Uson string of the whole object, nested children and settings included.
 */
package co.lorbemex.android.clean.entity.menu;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import co.lorbemex.android.clean.entity.psa.PreSessionSmartActionSetting;
import co.lorbemex.android.commons.libs.uson.SerializedName;
import co.lorbemex.android.commons.libs.uson.Uson;

/**
 * A node of the company's menu tree. A menu without children is a leaf: the user picks one of
 * its channels, unless the menu carries a redirect.
 */
public class Menu implements Parcelable {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("direct_access_key")
    private String key;

    @SerializedName("redirect")
    private MenuContactOption redirect;

    @SerializedName("recording_option")
    private String recordingOption;

    @SerializedName("queue_deflection")
    private List<QueueDeflection> queueDeflection;

    @SerializedName("sdk_menu_setting")
    private SdkMenuSetting sdkMenuSetting;

    @SerializedName("after_hours_menu_setting")
    private AfterHoursMenuSetting afterHoursMenuSetting;

    @SerializedName("channels")
    private Channels channels;

    /**
     * Both null and an empty array mark a leaf, so the JSON may omit the key or send an empty
     * list.
     */
    @SerializedName("children")
    private Menu[] children;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The direct access key of this menu, if it has one.
     */
    public String getKey() {
        return key;
    }

    public MenuContactOption getRedirect() {
        return redirect;
    }

    public String getRecordingOption() {
        return recordingOption;
    }

    public List<QueueDeflection> getQueueDeflection() {
        // The empty list is new on each call and never stored, so items added to it are lost.
        return queueDeflection != null ? queueDeflection : new ArrayList<>();
    }

    public SdkMenuSetting getSdkMenuSetting() {
        // A fresh setting whose pre-session smart action setting is null; it is not stored, so
        // each call builds another.
        return sdkMenuSetting != null ? sdkMenuSetting : new SdkMenuSetting();
    }

    public AfterHoursMenuSetting getAfterHoursMenuSetting() {
        return afterHoursMenuSetting;
    }

    public Channels getChannels() {
        // Unlike the other defaults, the created Channels is kept in the field, so later calls
        // return the same object and changes to it stay.
        if (channels == null) {
            channels = new Channels();
        }
        return channels;
    }

    public Menu[] getChildren() {
        // Not stored either; isLeafMenu reads the field itself, and both agree that a missing
        // array means no children.
        return children != null ? children : new Menu[0];
    }

    public boolean isLeafMenu() {
        return children == null || children.length == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole menu is written as a single string, and createFromParcel reads exactly one
        // string back into Menu.class, so the two sides must stay in step.
        dest.writeString(Uson.getInstance().serialize(this, Menu.class));
    }

    public static final Creator<Menu> CREATOR = new Creator<Menu>() {
        @Override
        public Menu createFromParcel(Parcel source) {
            return Uson.getInstance().deserialize(source.readString(), Menu.class);
        }

        @Override
        public Menu[] newArray(int size) {
            return new Menu[size];
        }
    };

    /**
     * A queue the menu deflects to, with the deflection type.
     */
    public static class QueueDeflection {
        @SerializedName("id")
        private int id;

        @SerializedName("deflection_type")
        private String deflectionType;

        public int getId() {
            return id;
        }

        public String getDeflectionType() {
            return deflectionType;
        }
    }

    public static class SdkMenuSetting {
        @SerializedName("pre_session_smart_action_setting")
        private PreSessionSmartActionSetting preSessionSmartActionSetting;

        public PreSessionSmartActionSetting getPreSessionSmartActionSetting() {
            return preSessionSmartActionSetting;
        }
    }

    public static class AfterHoursMenuSetting {
        @SerializedName("message")
        private Message message;

        public Message getMessage() {
            return message;
        }

        public static class Message {
            @SerializedName("enabled")
            private boolean enabled;

            public boolean isEnabled() {
                return enabled;
            }
        }
    }
}
