/*
 * Shared constants for the app: result codes, rotation angles, intent extra keys and mode names,
 * request codes, file-type codes, output file-name prefixes, storage paths, image sizes, help
 * types, preference keys and handler message codes. A class that implements this interface can use
 * any of them without qualification. Every field of an interface is implicitly public static
 * final, even where the modifiers are left off. The primitive and string-literal fields are
 * compile-time constants inlined into callers, so changing one means recompiling every class that
 * reads it.
 */
package com.arcsoft.magicshotstudio.utils;

import android.os.Environment;

public interface APP_Constant {

    /**
     * OK is zero and ERROR is negative, so a caller can test either the exact value or the sign.
     */
    public static final int ERROR = -1;
    public static final int OK = 0;

    /**
     * Angles are in degrees, the same unit that BitmapUtils.rotate and rotateBitmap take.
     */
    public final static int ROTATE_0 = 0;
    public final static int ROTATE_90 = 90;
    public final static int ROTATE_180 = 180;
    public final static int ROTATE_270 = 270;

    public final static int INPUT_PHOTOS_NUM = 20;
    public final static int PICTURE_NUM = 5;

    /**
     * ARCPICLEAR_MUAUL_MODE and ARCPICLEAR_DUG_NO keep their spelling, and like every field here
     * they are final although written without modifiers.
     */
    int ARCPICLEAR_AUTO_MODE = 0;
    int ARCPICLEAR_MUAUL_MODE = 1;
    boolean ARCPICLEAR_DUG_NO = true;

    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes; the product is computed as an int and then widened,
     * which is fine because it stays far below the int limit.
     */
    public final static long MIN_STORAGE_SIZE = 20 * 1024 * 1024; //判断空间大小
    public final static int SIZE_SCALE = 2;

    public final static String PACKAGE_NAME = "PackageName";
    public final static String PROJECT_PACKAGE_NAME = "com.arcsoft.magicshotstudio";
    /**
     * Each *_MODE_NAME value is PROJECT_PACKAGE_NAME followed by a dot and a mode suffix.
     */
    public final static String BESTFACE_MODE_NAME = "com.arcsoft.magicshotstudio.BestFace";
    public final static String BESTPHOTO_MODE_NAME = "com.arcsoft.magicshotstudio.BestPhoto";
    public final static String DRAMA_MODE_NAME = "com.arcsoft.magicshotstudio.Drama";
    public final static String ERASER_MODE_NAME = "com.arcsoft.magicshotstudio.Eraser";
    public final static String PICMOTION_MODE_NAME = "com.arcsoft.magicshotstudio.PicMotion";
    public final static String MODE_NAME = "mode_name";
    public final static String INTENT_NV21_IMAGE_SIZE = "image_size";

    /**
     * Each key's value is its own lowercase string. BITMAP_HEIGTH keeps the same spelling inside
     * the string, so a sender and a receiver only match if both use the constant.
     */
    public final static String BITMAP_COUNT = "bitmap_count";
    public final static String IMAGE_WIDTH = "image_width";
    public final static String IMAGE_HEIGHT = "image_height";
    public final static String BITMAP_WIDTH = "bitmap_width";
    public final static String BITMAP_HEIGTH = "bitmap_heigth";
    public final static String PREDATA_SIZE = "predata_size";
    public final static String PREDATA_ADDRESS = "predata_address";
    public final static String BITMAP_ADDRESS = "bitmap_address";

    public final static String SUBMODE_FROM_MAIN = "sub_mode_from_main";
    public final static String INTENT_PATHS_NAME = "selectedItems";
    public final static String INTENT_SEF_PATH_NAME = "sef_file_name";

    /**
     * 1024 * 4 evaluates to 4096.
     */
    public final static int MAIN_SELECT_SEF_REQUIRED_CODE = 1024 * 4;
    public final static int MAGICSHOT_REQUESTCODE = 10066329;
    /**
     * In date patterns "kk" is the hour of day from 1 to 24, so times in the midnight hour format
     * as 24 rather than 00.
     */
    public final static String DATE_FORMAT = "yyyyMMdd_kkmmss";

    public final static String LAUNCHFROMGALLERY = "lauch_mode";

    public final static String SAMSUNG_GALLERY_PACKAGE = "com.sec.android.gallery3d";
    public final static String SAMSUNG_GALLERY_CLASS_NAME = "com.sec.android.gallery3d.app.Gallery";

    /**
     * Broadcast action strings, kept as plain literals.
     */
    public final static String ACTION_PRIVATE_MODE_ON = "com.samsung.android.intent.action.PRIVATE_MODE_ON";
    public final static String ACTION_PRIVATE_MODE_OFF = "com.samsung.android.intent.action.PRIVATE_MODE_OFF";

    public final static String CAMERA_DEGRESS = "camera_degress";

    /**
     * Fixed at 4; nothing here asks the device for its actual core count.
     */
    int CPU_CORE_NUM = 4;

    /**
     * Five consecutive codes from 2097 to 2101, read as APP_Constant.MAGICSHOT_FILE_TYPE.FILE_*.
     */
    public static interface MAGICSHOT_FILE_TYPE {
        public static final int FILE_BEST_PHOTO = 2097;
        public static final int FILE_BEST_FACE = 2098;
        public static final int FILE_ERASER = 2099;
        public static final int FILE_DRAMASHOT = 2100;
        public static final int FILE_PICMOTION = 2101;
    }

    /**
     * The PICMOTION prefix is "Panningshot_" and does not follow the mode's name, unlike the other
     * four.
     */
    public final static String BESTPHOTO = "BestPhoto_";
    public final static String BESTFACE = "BestFace_";
    public final static String ERASER = "Eraser_";
    public final static String DRAMA = "Drama_";
    public final static String PICMOTION = "Panningshot_";

    public static final int REQUEST_CODE_STORAGE_PERMISSION = 101;

    /**
     * SDCARD calls into the platform, so it is not a compile-time constant; it is computed once
     * when the interface is initialized and then fixed. SSTUDIO ends in a slash, so a file name
     * can be appended to it directly.
     */
    public final static String SDCARD = Environment.getExternalStorageDirectory().toString();
    public final static String SSTUDIO = SDCARD + "/Studio/";
    /**
     * Calls getExternalStorageDirectory again instead of reusing SDCARD; both resolve to the same
     * root.
     */
    public final static String MAGICSHOT_PERFORMANCE_LOGPATH = Environment.getExternalStorageDirectory().toString() + "/DCIM/MagicShot_performance/";

    /**
     * Keys for the result paths, one per mode.
     */
    public static final String INTENT_RESULT_PATH_NAME_BEST_PHOTO = "bestphoto";
    public static final String INTENT_RESULT_PATH_NAME_BEST_FACE = "bestface";
    public static final String INTENT_RESULT_PATH_NAME_DRAMA = "drama";
    public static final String INTENT_RESULT_PATH_NAME_ERASER = "eraser";
    public static final String INTENT_RESULT_PATH_NAME_PICMOTION = "picmotion";

    public static final String SAMSUNG_PRIVATE_PATH = "/storage/Private/";

    /**
     * Each of these is one shared instance that every user of the constant sees.
     */
    public static final MSize FRONT_CAMERA_PIC_SIZE = new MSize(1920, 1080);
    public static final MSize VALUE_5M_SIZE = new MSize(2592, 1944);
    public static final MSize VALUE_VGA_SIZE = new MSize(1280, 960);

    /**
     * Help types run from 16 to 21, one per screen, and the KEY_TYPE_* strings below name the same
     * screens. KEY_TYPE_PICMOTION_BlUR has a lowercase l both in its name and in its value.
     */
    public static final int HELP_TYPE_BEST_PHOTO = 16;
    public static final int HELP_TYPE_BEST_FACE = 17;
    public static final int HELP_TYPE_DRAMA_SHOT = 18;
    public static final int HELP_TYPE_ERASER = 19;
    public static final int HELP_TYPE_PICMOTION_BLUR = 20;
    public static final int HELP_TYPE_PICMOTION_OBJECT = 21;

    public static final String KEY_TYPE_BEST_PHOTO = "TYPE_BEST_PHOTO";
    public static final String KEY_TYPE_BEST_FACE = "TYPE_BEST_FACE";
    public static final String KEY_TYPE_DRAMA = "TYPE_DRAMA";
    public static final String KEY_TYPE_ERASER = "TYPE_ERASER";
    public static final String KEY_TYPE_PICMOTION_BlUR = "TYPE_PICMOTION_BlUR";
    public static final String KEY_TYPE_PICMOTION_OBJECT = "TYPE_PICMOTION_OBJECT";
    public static final String KEY_TYPE_SRC_IMAGE_NEED_DELETE = "TYPE_SRC_IMAGE_NEED_DELETE";
    public static final String KEY_TYPE_DELETE_DAILOG_NEED_SHOW = "TYPE_DELETE_DAILOG_NEED_SHOW";


    /**
     * These are implicitly final, so every class that synchronizes on one of them shares the same
     * monitor.
     */
    public static Object LOCK_OBJ1 = new Object();
    public static Object LOCK_OBJ2 = new Object();
    public final static int SHOW_AUTO_NO_MASK_BITMAP = 1;
    public final static int SHOW_AUTO_WITH_MASK_BITMAP = 2;

    /**
     * The two progress shares add up to 70 + 30 = 100.
     */
    public final static int PROGRESS_MAX_FOR_DECODING = 70;
    public final static int PROGRESS_MAX_FOR_PROCESSING = 30;
    /**
     * Message codes run from 16 to 24 and overlap the HELP_TYPE_* values (16 to 21); for example
     * MESSAGE_GET_INFO_ERROR and HELP_TYPE_BEST_PHOTO are both 16, so the number alone does not
     * tell the two groups apart.
     */
    public final static int MESSAGE_DECODE_PROGRESS = 18;
    public final static int MESSAGE_DECODE_FIRSTPICTURE_OK = 19;
    public final static int MESSAGE_START_DECODE = 17;
    public final static int MESSAGE_GET_INFO_ERROR = 16;
    public final static int MESSAGE_FINISH_DECODE = 20;
    public final static int MESSAGE_NO_SEF_FILE = 21;
    public final static int MESSAGE_DO_PROCESS = 22;
    public final static int MESSAGE_INIT = 23;
    public final static int MESSAGE_SEF_NOT_SUPPORT = 24;


    public final static String MAGICSHOT_SPF_KEY = "MAGICSHOT_SPF_Key";


    public final static int MPAF_OTHERS_NV21 = 0x70000002;
    public final static int RET_SEF_NOT_SUPPORT =0x10008; // device doesn't support
}
