// Stand-in for the chips library's resource class: its names point at the app's resources of the same names.
package de.pecheur.chips;

/**
 * The chips library ships no resources here, so its resource names are the app's resources of the
 * same names.
 */
public final class R {

    private R() {
    }

    public static final class dimen {
        public static final int work_group_chip_delete_padding = com.melsavik.additio.R.dimen.work_group_chip_delete_padding;
        public static final int work_group_chip_padding = com.melsavik.additio.R.dimen.work_group_chip_padding;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int btn_close_white = com.melsavik.additio.R.drawable.btn_close_white;
        public static final int chip_rounded_delete = com.melsavik.additio.R.drawable.chip_rounded_delete;

        private drawable() {
        }
    }

    public static final class layout {
        public static final int chips_dropdown_item_1 = com.melsavik.additio.R.layout.chips_dropdown_item_1;

        private layout() {
        }
    }
}
