/*
 * Describes one cloud setting: an integer height and thickness, three backlight flags, and display
 * strings for spinner rows. Four factories build fixed preset lists for two height ranges, with
 * the description text in metres or in feet, and each list starts with a "manual" dummy entry.
 * Equality and the hash use only the height, thickness and backlight flags. A preset built
 * elsewhere with the same numbers therefore matches a list entry whatever its name or text.
 */
package raldavex.app.chsimapp.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import raldavex.app.chsimapp.R;
import raldavex.utils.App;

public class CloudPreset {
    public final String Name;

    public final int CloudHeight;
    public final int CloudThickness;
    /**
     * Must hold at least three flags, since the constructor, equals and the spinner adapter read
     * indexes 0 to 2.
     */
    public final boolean[] CloudBacklight;

    /**
     * Not final, so createDummy can mark a preset after the constructor has set it to false.
     */
    private boolean mDummy;

    public final String CloudHeightDesc;
    public final String CloudThicknessDesc;
    public final String CloudPBLDesc;

    private final int Hash;

    public CloudPreset(String name, int cloudHeight, String cloudHeightDesc, int cloudThickness, String cloudThicknessDesc, String cloudPBLDesc, boolean[] cloudBacklight) {
        this.Name = name;

        this.CloudHeight = cloudHeight;
        this.CloudThickness = cloudThickness;
        this.CloudBacklight = cloudBacklight;

        this.mDummy = false;

        this.CloudHeightDesc = cloudHeightDesc;
        this.CloudThicknessDesc = cloudThicknessDesc;
        this.CloudPBLDesc = cloudPBLDesc;

        // Computed once from the same fields equals compares, so equal presets share a hash.
        // Example: height 100, thickness 200 and all flags on give (100 ^ 200) = 172, and XOR with
        // 0xE0000000 gives 0xE00000AC.
        this.Hash = (CloudHeight ^ CloudThickness) ^ ((cloudBacklight[0] ? 0x80000000 : 0x00000000) |
                (cloudBacklight[1] ? 0x40000000 : 0x00000000) |
                (cloudBacklight[2] ? 0x20000000 : 0x00000000));
    }

    /**
     * The dummy has zero height and thickness, no backlight and empty descriptions. Its name comes
     * from resources, so App must supply a context before any factory is called.
     */
    private static CloudPreset createDummy() {
        CloudPreset p = new CloudPreset(App.getContext().getString(R.string.cloud_preset_manual), 0, "", 0, "", "", new boolean[]{false, false, false});
        p.mDummy = true;
        return p;
    }

    /**
     * Index 0 is always the dummy; the following entries are fixed presets with descriptions in
     * metres.
     */
    public static ArrayList<CloudPreset> getDefault15kM() {
        Context context = App.getContext();

        ArrayList<CloudPreset> al = new ArrayList<>();
        al.add(createDummy());
        al.add(new CloudPreset(context.getString(R.string.cloud_preset_cloud_1), 12000, "11970m - 12040m", 200, "210m - 310m", "---", new boolean[]{false, false, false}));
        al.add(new CloudPreset(context.getString(R.string.cloud_preset_cloud_2), 3000, "2980m - 3015m", 1000, "1000m - 1045m", "---", new boolean[]{false, false, false}));
        al.add(new CloudPreset(context.getString(R.string.cloud_preset_cloud_pbl), 300, "---", 300, "---", "584m/599m ±30m", new boolean[]{false, false, false}));
        return al;
    }

    public static ArrayList<CloudPreset> getDefault8kM() {
        Context context = App.getContext();

        ArrayList<CloudPreset> al = new ArrayList<>();
        al.add(createDummy());
        al.add(new CloudPreset(context.getString(R.string.cloud_preset_cloud_1), 100, "80m - 110m", 200, "190m - 220m", "---", new boolean[]{true, true, true}));
        al.add(new CloudPreset(context.getString(R.string.cloud_preset_cloud_2), 500, "480m - 510m", 100, "90m - 120m", "---", new boolean[]{true, true, true}));
        al.add(new CloudPreset(context.getString(R.string.cloud_preset_cloud_3), 1500, "1480m - 1510m", 500, "490m - 520m", "---", new boolean[]{true, true, true}));
        al.add(new CloudPreset(context.getString(R.string.cloud_preset_cloud_4), 3000, "2980m - 3010m", 1000, "990m - 1020m", "---", new boolean[]{true, true, true}));
        al.add(new CloudPreset(context.getString(R.string.cloud_preset_cloud_5), 7500, "7510m - 7540m", 500, "465m - 495m", "---", new boolean[]{true, true, true}));
        return al;
    }

    /**
     * Same heights, thicknesses and flags as getDefault15kM, so the entries compare equal to
     * those; only the description strings are in feet.
     */
    public static ArrayList<CloudPreset> getDefault15kFt() {
        Context context = App.getContext();

        ArrayList<CloudPreset> al = new ArrayList<>();
        al.add(createDummy());
        al.add(new CloudPreset(context.getString(R.string.cloud_preset_cloud_1), 12000, "39271ft - 39501ft", 200, "688ft - 1018ft", "---", new boolean[]{false, false, false}));
        al.add(new CloudPreset(context.getString(R.string.cloud_preset_cloud_2), 3000, "9776ft - 9892ft", 1000, "3280ft - 3429ft", "---", new boolean[]{false, false, false}));
        al.add(new CloudPreset(context.getString(R.string.cloud_preset_cloud_pbl), 300, "---", 300, "---", "1916ft/1965ft ±99ft", new boolean[]{false, false, false}));
        return al;
    }

    /**
     * Numerically identical to getDefault8kM with all backlight flags on; the descriptions are in
     * feet.
     */
    public static ArrayList<CloudPreset> getDefault8kFt() {
        Context context = App.getContext();

        ArrayList<CloudPreset> al = new ArrayList<>();
        al.add(createDummy());
        al.add(new CloudPreset(context.getString(R.string.cloud_preset_cloud_1), 100, "260ft – 360ft", 200, "625ft – 725ft", "---", new boolean[]{true, true, true}));
        al.add(new CloudPreset(context.getString(R.string.cloud_preset_cloud_2), 500, "1575 – 1675ft", 100, "295ft – 395ft", "---", new boolean[]{true, true, true}));
        al.add(new CloudPreset(context.getString(R.string.cloud_preset_cloud_3), 1500, "4855ft – 4955ft", 500, "1605ft – 1705ft", "---", new boolean[]{true, true, true}));
        al.add(new CloudPreset(context.getString(R.string.cloud_preset_cloud_4), 3000, "9775ft – 9875ft", 1000, "3245ft – 3345ft", "---", new boolean[]{true, true, true}));
        al.add(new CloudPreset(context.getString(R.string.cloud_preset_cloud_5), 7500, "24640ft – 24740ft", 500, "1525ft – 1625ft", "---", new boolean[]{true, true, true}));
        return al;
    }

    public boolean isDummy() {
        return this.mDummy;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares exact classes, so a subclass instance never matches. Name, descriptions and the
        // dummy flag are ignored, which means the dummy equals any preset with height 0, thickness
        // 0 and all flags off.
        if (obj.getClass().equals(CloudPreset.class)) {
            CloudPreset o = (CloudPreset) obj;

            return (o.CloudHeight == CloudHeight) &&
                    (o.CloudThickness == CloudThickness) &&
                    (o.CloudBacklight[0] == CloudBacklight[0]) &&
                    (o.CloudBacklight[1] == CloudBacklight[1]) &&
                    (o.CloudBacklight[2] == CloudBacklight[2]);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.Hash;
    }

    @Override
    public String toString() {
        // Height and thickness are joined with no separator, so 100 and 200 with all flags on
        // print as "{CloudPreset is: 100200[true, true, true]}".
        return "{CloudPreset is: " + CloudHeight + CloudThickness + Arrays.toString(CloudBacklight) + "}";
    }
}
