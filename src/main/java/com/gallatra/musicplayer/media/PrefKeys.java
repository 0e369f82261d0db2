/*
 * Gathers the string keys under which settings and playback data are stored in shared preferences.
 * The strings themselves are what gets stored, so renaming one leaves values saved under the old
 * string unreadable. Some strings carry a pref_ prefix and some don't, so the constant's name
 * cannot be used to infer its stored string.
 */
package com.gallatra.musicplayer.media;

public class PrefKeys {
    public static final String USE_WALLPAPER_KEY = "pref_use_wallpaper";
    public static final String COLOR_POSITION_KEY = "pref_color_position";
    public static final String COLOR_CODE_KEY = "pref_color_code";
    public static final String CANCEL_LOCK_SCREEN_KEY = "pref_cancel_enable_lock_screen";
    public static final String PATH_FOLDER_KEY = "path_folder";
    public static final String VIDEO_PATH_KEY = "video_path";
    public static final String VIDEO_NAME_KEY = "video_name";
    public static final String PLAYBACK_SPEED_KEY = "playback_speed";
    public static final String ENABLE_VIDEO_TIMER_KEY = "pref_enable_video_timer";
    public static final String VIDEO_START_TIMER_KEY = "pref_video_start_timer";
    public static final String VIDEO_TIME_COUNTDOWN_KEY = "pref_video_time_countdown";
    public static final String PLAYING_TYPE_KEY = "pref_playing_type";
    public static final String BUY_PRO_VERSION_KEY = "pref_buy_pro_version";
    public static final String PLAY_LAST_VIDEO_KEY = "play_last_video";
    public static final String LAST_VIDEO_PATH_KEY = "last_video_path";
    public static final String LAST_VIDEO_TITLE_KEY = "last_video_title";
    public static final String LAST_VIDEO_TIME_KEY = "last_video_time";
    /**
     * Distinct constants must map to distinct strings; a duplicate would make two settings share
     * one stored value.
     */
    public static final String TITLE_KEY = "title";
    public static final String SHUFFLE_KEY = "pref_shuffle";
    public static final String REPEAT_ONE_KEY = "pref_repeat_one";
    public static final String LIST_FAVORITES_KEY = "pref_list_favorites";
    public static final String LIST_HISTORY_KEY = "pref_list_history";
    public static final String LIST_HISTORY_VIDEO_KEY = "pref_list_history_video";
    public static final String TIME_COUNTDOWN_KEY = "pref_time_countdown";
    public static final String LANGUAGE_KEY = "pref_language";
    public static final String SORT_BY_KEY = "pref_sort_by";
    public static final String SORT_ORDER_KEY = "pref_sort_order";
    public static final String ENABLE_EQUALIZER_KEY = "pref_enable_equalizer";
    public static final String STYLE_POSITION_KEY = "pref_style_position";
    public static final String REPEAT_ALL_KEY = "pref_repeat_all";
    public static final String SONG_POS_KEY = "song_pos";
    public static final String SONG_ID_KEY = "song_id";
    public static final String SONG_LIST_ID_KEY = "song_list_id";
    public static final String SONG_TYPE_KEY = "song_type";
    /**
     * NotificationHelper reads this key with a default of 10 and writes back the advanced counter
     * after each notification build.
     */
    public static final String REQ_CODE_KEY = "pref_req_code";
    public static final String START_TIME_KEY = "pref_start_time";
    public static final String ENABLE_TIMER_KEY = "pref_enable_timer";
    public static final String NUM_OF_SONG_HISTORY_KEY = "pref_num_of_song_history";
    public static final String WALLPAPER_KEY = "pref_wallpaper";
    public static final String WALLPAPER_POS_KEY = "pref_wallpaper_pos";
    public static final String IS_GRID_KEY = "pref_is_grid";
    public static final String FIRST_LAUNCH_KEY = "pref_first_launch";
    public static final String ENABLE_LOCK_SCREEN_KEY = "pref_enable_lock_screen";

}
