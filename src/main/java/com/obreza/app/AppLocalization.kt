package com.obreza.app

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import java.util.Locale

/**
 * Base table for every language: the other tables start from a copy of it, so a field added to
 * AppStrings is given its English value here and reaches every language.
 */
private val englishStrings = AppStrings(
    settingsTitle = "Settings",
    backAction = "Back",
    backToDashboard = "Back to Dashboard",
    playlists = "Playlists",
    playbackEngine = "Playback & Engine",
    streamEngine = "Device & Portal",
    storageCache = "Storage & Cache",
    playbackEngineHeader = "Playback Engine",
    bufferMode = "Buffer & Latency Mode",
    liveOutputFormat = "Live Stream Format",
    hardwareDecoder = "Decoder Mode",
    defaultAspectRatio = "Default Aspect Ratio",
    seekStep = "Seek / Skip Interval",
    subtitleSettings = "Subtitle Defaults",
    subtitleDefaultEnabled = "Enable subtitles by default",
    subtitleSize = "Subtitle size",
    subtitleColor = "Text color",
    subtitleBackground = "Background",
    deviceInformation = "Device Information",
    interfaceMode = "Interface Mode",
    clockFormat = "Clock Format",
    appLanguage = "App Language",
    languageHelp = "The interface changes immediately. Provider content names remain unchanged.",
    externalPlayback = "External Playback",
    externalPlaybackHelp = "Use the built-in player for the best TV remote and resume experience.",
    resumeEpisodes = "Resume & Episodes",
    resumePlayback = "Resume movies and episodes",
    autoplayNext = "Automatically play next episode",
    contentLayout = "Content Layout",
    contentSorting = "Content Sorting",
    autoRefreshPlaylists = "Playlist Auto Refresh",
    parentalControl = "Parental Control",
    lockAdultCategories = "Lock adult categories",
    hiddenCategories = "Hide Categories",
    storageHistoryUpdates = "Storage, History & Updates",
    live = "Live",
    liveTv = "Live TV",
    movies = "Movies",
    series = "Series",
    search = "Search",
    channels = "Channels",
    groups = "Groups",
    audio = "Audio",
    off = "Off",
    trackDefault = "Default Audio Stream (Auto)",
    searchChannelsInGroup = "Search channels in group",
    items = "items",
    item = "item",
    category = "category",
    categories = "categories",
    movie = "movie",
    episode = "episode",
    result = "result",
    results = "results",
    noCategories = "No categories found in this section.",
    noItemsInCategory = "No items found in this category.",
    continueWatching = "Continue Watching",
    playlistExpiryPrefix = "Current playlist expires",
    clearCache = "Clear Cache",
    playlistTab = "Playlist",
    searchPlaceholder = "Type and search channels",
    searchChannelsMovies = "Type channel, movie, or series name",
    searchNoResults = "No results found",
    episodes = "Episodes",
    play = "Play",
    addToFavorites = "Add to Favorites",
    removeFromFavorites = "Remove Favorite",
    catchUp = "Catch-up",
    today = "Today",
    yesterday = "Yesterday",
    loadingEpgData = "Loading EPG data...",
    epgDataNotAvailable = "EPG data not available",
    noProgramsForDay = "No programs found for this day",
    updateAvailable = "Update available",
    downloadInstall = "Download & Install",
    later = "Later",
    downloadingUpdate = "Downloading update...",
    updateVerificationFailed = "Update verification failed",
    reload = "Reload",
    exit = "Exit",
    openedExternalPlayer = "Opened in external player",
    builtInPlayerFallback = "Selected player is not installed; using Kalki player"
)

/**
 * Built by copying the English table, so any field not overridden here silently shows English text
 * instead of failing. This must stay below englishStrings: top-level properties in one file
 * initialize in textual order, and copying a not-yet-initialized value throws at class load.
 */
private val urduStrings = englishStrings.copy(
    settingsTitle = "سیٹنگز",
    backAction = "واپس",
    backToDashboard = "ڈیش بورڈ پر واپس",
    playlists = "پلے لسٹس",
    playbackEngine = "پلے بیک اور انجن",
    streamEngine = "ڈیوائس اور پورٹل",
    storageCache = "اسٹوریج اور کیش",
    playbackEngineHeader = "پلے بیک انجن",
    bufferMode = "بفر اور لیٹنسی",
    liveOutputFormat = "لائیو اسٹریم فارمیٹ",
    hardwareDecoder = "ڈیکوڈر موڈ",
    defaultAspectRatio = "ڈیفالٹ اسکرین تناسب",
    seekStep = "آگے/پیچھے وقفہ",
    subtitleSettings = "سب ٹائٹل سیٹنگز",
    subtitleDefaultEnabled = "سب ٹائٹل ڈیفالٹ آن رکھیں",
    subtitleSize = "سب ٹائٹل سائز",
    subtitleColor = "تحریر کا رنگ",
    subtitleBackground = "پس منظر",
    deviceInformation = "ڈیوائس کی معلومات",
    interfaceMode = "انٹرفیس موڈ",
    clockFormat = "گھڑی کا فارمیٹ",
    appLanguage = "ایپ کی زبان",
    languageHelp = "انٹرفیس فوراً تبدیل ہوگا۔ چینل اور پروگرام کے نام تبدیل نہیں ہوں گے۔",
    externalPlayback = "بیرونی پلیئر",
    externalPlaybackHelp = "بہترین ریموٹ اور ریزیوم تجربے کے لیے اندرونی پلیئر استعمال کریں۔",
    resumeEpisodes = "ریزیوم اور اقساط",
    resumePlayback = "فلمیں اور اقساط وہیں سے جاری رکھیں",
    autoplayNext = "اگلی قسط خودکار چلائیں",
    contentLayout = "مواد کی ترتیب",
    contentSorting = "مواد کی چھانٹی",
    autoRefreshPlaylists = "پلے لسٹ خودکار ریفریش",
    parentalControl = "والدین کا کنٹرول",
    lockAdultCategories = "بالغ کیٹیگریز لاک کریں",
    hiddenCategories = "کیٹیگریز چھپائیں",
    storageHistoryUpdates = "اسٹوریج، ہسٹری اور اپڈیٹس",
    live = "لائیو",
    liveTv = "لائیو ٹی وی",
    movies = "فلمیں",
    series = "سیریز",
    search = "تلاش",
    channels = "چینلز",
    groups = "گروپس",
    audio = "آڈیو",
    off = "بند",
    trackDefault = "ڈیفالٹ آڈیو (خودکار)",
    searchChannelsInGroup = "گروپ میں چینل تلاش کریں",
    items = "آئٹمز",
    item = "آئٹم",
    category = "کیٹیگری",
    categories = "کیٹیگریز",
    movie = "فلم",
    episode = "قسط",
    result = "نتیجہ",
    results = "نتائج",
    noCategories = "اس حصے میں کوئی کیٹیگری نہیں ملی۔",
    noItemsInCategory = "اس کیٹیگری میں کوئی آئٹم نہیں ملا۔",
    continueWatching = "دیکھنا جاری رکھیں",
    playlistExpiryPrefix = "موجودہ پلے لسٹ کی میعاد",
    clearCache = "کیش صاف کریں",
    playlistTab = "پلے لسٹ",
    searchPlaceholder = "چینل تلاش کریں",
    searchChannelsMovies = "چینل، فلم یا سیریز کا نام لکھیں",
    searchNoResults = "کوئی نتیجہ نہیں ملا",
    episodes = "اقساط",
    play = "چلائیں",
    addToFavorites = "پسندیدہ میں شامل کریں",
    removeFromFavorites = "پسندیدہ سے ہٹائیں",
    catchUp = "کیچ اپ",
    today = "آج",
    yesterday = "گزشتہ روز",
    loadingEpgData = "EPG لوڈ ہو رہی ہے...",
    epgDataNotAvailable = "EPG دستیاب نہیں",
    noProgramsForDay = "اس دن کے پروگرام نہیں ملے",
    updateAvailable = "اپڈیٹ دستیاب ہے",
    downloadInstall = "ڈاؤن لوڈ اور انسٹال",
    later = "بعد میں",
    downloadingUpdate = "اپڈیٹ ڈاؤن لوڈ ہو رہی ہے...",
    updateVerificationFailed = "اپڈیٹ کی تصدیق ناکام ہوئی",
    reload = "دوبارہ لوڈ",
    exit = "باہر جائیں",
    openedExternalPlayer = "بیرونی پلیئر میں کھول دیا گیا",
    builtInPlayerFallback = "منتخب پلیئر انسٹال نہیں؛ کالکی پلیئر استعمال ہو رہا ہے"
)

/**
 * Hindi uses the same word for item and items, and for result and results, so countLabel shows no
 * singular/plural difference in Hindi.
 */
private val hindiStrings = englishStrings.copy(
    settingsTitle = "सेटिंग्स",
    backAction = "वापस",
    backToDashboard = "डैशबोर्ड पर वापस",
    playlists = "प्लेलिस्ट",
    playbackEngine = "प्लेबैक और इंजन",
    streamEngine = "डिवाइस और पोर्टल",
    storageCache = "स्टोरेज और कैश",
    playbackEngineHeader = "प्लेबैक इंजन",
    bufferMode = "बफर और लेटेंसी",
    liveOutputFormat = "लाइव स्ट्रीम फ़ॉर्मेट",
    hardwareDecoder = "डिकोडर मोड",
    defaultAspectRatio = "डिफ़ॉल्ट स्क्रीन अनुपात",
    seekStep = "सीक / स्किप अंतराल",
    subtitleSettings = "सबटाइटल सेटिंग्स",
    subtitleDefaultEnabled = "सबटाइटल डिफ़ॉल्ट रूप से चालू रखें",
    subtitleSize = "सबटाइटल आकार",
    subtitleColor = "टेक्स्ट रंग",
    subtitleBackground = "पृष्ठभूमि",
    deviceInformation = "डिवाइस जानकारी",
    interfaceMode = "इंटरफ़ेस मोड",
    clockFormat = "घड़ी फ़ॉर्मेट",
    appLanguage = "ऐप की भाषा",
    languageHelp = "इंटरफ़ेस तुरंत बदलता है। प्रदाता के कंटेंट नाम नहीं बदलेंगे।",
    externalPlayback = "बाहरी प्लेयर",
    externalPlaybackHelp = "बेहतर टीवी रिमोट और रिज़्यूम अनुभव के लिए बिल्ट-इन प्लेयर उपयोग करें।",
    resumeEpisodes = "रिज़्यूम और एपिसोड",
    resumePlayback = "फ़िल्में और एपिसोड वहीं से जारी रखें",
    autoplayNext = "अगला एपिसोड अपने आप चलाएं",
    contentLayout = "कंटेंट लेआउट",
    contentSorting = "कंटेंट क्रम",
    autoRefreshPlaylists = "प्लेलिस्ट ऑटो रीफ़्रेश",
    parentalControl = "अभिभावक नियंत्रण",
    lockAdultCategories = "वयस्क श्रेणियां लॉक करें",
    hiddenCategories = "श्रेणियां छिपाएं",
    storageHistoryUpdates = "स्टोरेज, इतिहास और अपडेट",
    live = "लाइव",
    liveTv = "लाइव टीवी",
    movies = "फ़िल्में",
    series = "सीरीज़",
    search = "खोज",
    channels = "चैनल",
    groups = "समूह",
    audio = "ऑडियो",
    off = "बंद",
    trackDefault = "डिफ़ॉल्ट ऑडियो (ऑटो)",
    searchChannelsInGroup = "समूह में चैनल खोजें",
    items = "आइटम",
    item = "आइटम",
    category = "श्रेणी",
    categories = "श्रेणियां",
    movie = "फ़िल्म",
    episode = "एपिसोड",
    result = "परिणाम",
    results = "परिणाम",
    noCategories = "इस भाग में कोई श्रेणी नहीं मिली।",
    noItemsInCategory = "इस श्रेणी में कोई आइटम नहीं मिला।",
    continueWatching = "देखना जारी रखें",
    playlistExpiryPrefix = "मौजूदा प्लेलिस्ट की समाप्ति",
    clearCache = "कैश साफ़ करें",
    playlistTab = "प्लेलिस्ट",
    searchPlaceholder = "चैनल खोजें",
    searchChannelsMovies = "चैनल, फ़िल्म या सीरीज़ का नाम लिखें",
    searchNoResults = "कोई परिणाम नहीं मिला",
    episodes = "एपिसोड",
    play = "चलाएं",
    addToFavorites = "पसंदीदा में जोड़ें",
    removeFromFavorites = "पसंदीदा से हटाएं",
    catchUp = "कैच-अप",
    today = "आज",
    yesterday = "कल",
    loadingEpgData = "EPG लोड हो रहा है...",
    epgDataNotAvailable = "EPG उपलब्ध नहीं है",
    noProgramsForDay = "इस दिन के कार्यक्रम नहीं मिले",
    updateAvailable = "अपडेट उपलब्ध है",
    downloadInstall = "डाउनलोड और इंस्टॉल",
    later = "बाद में",
    downloadingUpdate = "अपडेट डाउनलोड हो रहा है...",
    updateVerificationFailed = "अपडेट सत्यापन विफल",
    reload = "रीलोड",
    exit = "बाहर निकलें",
    openedExternalPlayer = "बाहरी प्लेयर में खोला गया",
    builtInPlayerFallback = "चुना हुआ प्लेयर इंस्टॉल नहीं है; Kalki प्लेयर उपयोग हो रहा है"
)

/**
 * Arabic is right-to-left, but the EPG name stays in Latin script inside these strings, so it
 * renders as an embedded left-to-right run.
 */
private val arabicStrings = englishStrings.copy(
    settingsTitle = "الإعدادات",
    backAction = "رجوع",
    backToDashboard = "العودة إلى الرئيسية",
    playlists = "قوائم التشغيل",
    playbackEngine = "التشغيل والمحرك",
    streamEngine = "الجهاز والبوابة",
    storageCache = "التخزين والذاكرة المؤقتة",
    playbackEngineHeader = "محرك التشغيل",
    bufferMode = "التخزين المؤقت وزمن الاستجابة",
    liveOutputFormat = "تنسيق البث المباشر",
    hardwareDecoder = "وضع فك الترميز",
    defaultAspectRatio = "نسبة العرض الافتراضية",
    seekStep = "فاصل التقديم والتأخير",
    subtitleSettings = "إعدادات الترجمة",
    subtitleDefaultEnabled = "تشغيل الترجمة افتراضياً",
    subtitleSize = "حجم الترجمة",
    subtitleColor = "لون النص",
    subtitleBackground = "الخلفية",
    deviceInformation = "معلومات الجهاز",
    interfaceMode = "وضع الواجهة",
    clockFormat = "تنسيق الساعة",
    appLanguage = "لغة التطبيق",
    languageHelp = "تتغير الواجهة فوراً. أسماء محتوى المزود لا تتغير.",
    externalPlayback = "مشغل خارجي",
    externalPlaybackHelp = "استخدم المشغل المدمج لأفضل تجربة ريموت واستئناف.",
    resumeEpisodes = "الاستئناف والحلقات",
    resumePlayback = "متابعة الأفلام والحلقات",
    autoplayNext = "تشغيل الحلقة التالية تلقائياً",
    contentLayout = "تخطيط المحتوى",
    contentSorting = "ترتيب المحتوى",
    autoRefreshPlaylists = "تحديث قائمة التشغيل تلقائياً",
    parentalControl = "الرقابة الأبوية",
    lockAdultCategories = "قفل فئات البالغين",
    hiddenCategories = "إخفاء الفئات",
    storageHistoryUpdates = "التخزين والسجل والتحديثات",
    live = "مباشر",
    liveTv = "تلفزيون مباشر",
    movies = "أفلام",
    series = "مسلسلات",
    search = "بحث",
    channels = "القنوات",
    groups = "المجموعات",
    audio = "الصوت",
    off = "إيقاف",
    trackDefault = "الصوت الافتراضي (تلقائي)",
    searchChannelsInGroup = "البحث عن قناة في المجموعة",
    items = "عناصر",
    item = "عنصر",
    category = "فئة",
    categories = "فئات",
    movie = "فيلم",
    episode = "حلقة",
    result = "نتيجة",
    results = "نتائج",
    noCategories = "لا توجد فئات في هذا القسم.",
    noItemsInCategory = "لا توجد عناصر في هذه الفئة.",
    continueWatching = "متابعة المشاهدة",
    playlistExpiryPrefix = "انتهاء قائمة التشغيل الحالية",
    clearCache = "مسح الذاكرة المؤقتة",
    playlistTab = "قائمة التشغيل",
    searchPlaceholder = "ابحث عن قناة",
    searchChannelsMovies = "اكتب اسم قناة أو فيلم أو مسلسل",
    searchNoResults = "لم يتم العثور على نتائج",
    episodes = "الحلقات",
    play = "تشغيل",
    addToFavorites = "إضافة إلى المفضلة",
    removeFromFavorites = "إزالة من المفضلة",
    catchUp = "المشاهدة اللاحقة",
    today = "اليوم",
    yesterday = "أمس",
    loadingEpgData = "جارٍ تحميل EPG...",
    epgDataNotAvailable = "بيانات EPG غير متاحة",
    noProgramsForDay = "لا توجد برامج لهذا اليوم",
    updateAvailable = "يتوفر تحديث",
    downloadInstall = "تنزيل وتثبيت",
    later = "لاحقاً",
    downloadingUpdate = "جارٍ تنزيل التحديث...",
    updateVerificationFailed = "فشل التحقق من التحديث",
    reload = "إعادة تحميل",
    exit = "خروج",
    openedExternalPlayer = "تم الفتح في مشغل خارجي",
    builtInPlayerFallback = "المشغل المحدد غير مثبت؛ سيتم استخدام مشغل Kalki"
)

/**
 * Static local: the default applies only where no provider is in scope, and changing the provided
 * value recomposes everything beneath the provider rather than only readers. That fits a value
 * that changes only on a language switch.
 */
val LocalAppStrings: ProvidableCompositionLocal<AppStrings> = staticCompositionLocalOf { englishStrings }

/**
 * Explicit choices map directly to their table. Only SYSTEM depends on the device locale.
 */
fun stringsFor(language: AppLanguage): AppStrings = when (language) {
    AppLanguage.ENGLISH -> englishStrings
    AppLanguage.URDU -> urduStrings
    AppLanguage.HINDI -> hindiStrings
    AppLanguage.ARABIC -> arabicStrings
    // The device locale is read on every call and not observed, so a system language change shows
    // up only when this is called again. Only the language subtag is compared, so "ur-PK" and
    // "ur-IN" both pick Urdu. Any other language falls back to English.
    AppLanguage.SYSTEM -> when (Locale.getDefault().language.lowercase()) {
        "ur" -> urduStrings
        "hi" -> hindiStrings
        "ar" -> arabicStrings
        else -> englishStrings
    }
}

fun isRtlLanguage(language: AppLanguage): Boolean = when (language) {
    // The system-locale check also treats "fa" and "he" as right-to-left, though stringsFor has no
    // table for either. Those locales get a mirrored layout with English text.
    AppLanguage.SYSTEM -> Locale.getDefault().language.lowercase() in setOf("ur", "ar", "fa", "he")
    else -> language.isRtl()
}

/**
 * Only a count of exactly 1 takes the singular form; 0 and negative counts take the plural. For
 * example, (0, "item", "items") gives "0 items" and (1, ...) gives "1 item". The number is written
 * with plain toString, so it uses ASCII digits and no grouping, and it always comes before the
 * word, whatever the language.
 */
fun countLabel(count: Int, singular: String, plural: String): String {
    return "$count ${if (count == 1) singular else plural}"
}
