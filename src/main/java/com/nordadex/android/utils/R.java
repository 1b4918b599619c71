package com.nordadex.android.utils;

public final class R {
    public static final class attr {
        /** The minimum value that the SeekBar can have
         */

        public static final int minValue = 0x7f010015;
        /** The maximum value that the SeekBar can have
         */

        public static final int maxValue = 0x7f010016;
    }
    public static final class id {
        public static final int current_value = 0x7f0a0040;
        public static final int min_value = 0x7f0a0042;
        public static final int max_value = 0x7f0a0043;
        public static final int seek_bar = 0x7f0a0041;
    }
    public static final class layout {
        public static final int preference_seek_bar = 0x7f030017;
    }
    public static final class styleable {
         /** Attributes that can be used with a SeekBarPreference
           @see #SeekBarPreference_maxValue
           @see #SeekBarPreference_minValue
         */
        public static final int[] SeekBarPreference = {
            0x7f010015, 0x7f010016
        };
        /**
          <p>This symbol is the offset where the {@link R.attr#maxValue}
          attribute's value can be found in the {@link #SeekBarPreference} array.
        */
        public static final int SeekBarPreference_maxValue = 1;
        /**
          <p>This symbol is the offset where the {@link R.attr#minValue}
          attribute's value can be found in the {@link #SeekBarPreference} array.
        */
        public static final int SeekBarPreference_minValue = 0;
    };
}
