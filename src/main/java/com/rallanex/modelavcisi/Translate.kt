/*
 * Turns a typed search query, mostly Turkish, into an English query, and builds suggestions for
 * the search box. toEnglish lowercases the query and collapses its whitespace. It then replaces
 * multi-word phrases from DICT, longest first through KEYS, and translates each remaining token
 * either directly or after stripping a suffix from SUFFIXES, returning null when nothing useful
 * changed. suggestions merges matching history entries, POPULAR_TERMS and DICT keys into one
 * ordered, de-duplicated list capped at a limit. Both functions only read the object's read-only
 * collections, and KEYS is derived from DICT when the object is initialized.
 */
package com.rallanex.modelavcisi

import java.util.Locale

/**
 * Turkish (or mixed Turkish/English) search query to English translation,
 * plus auto-suggestions for the search box.
 *
 * Known phrases and words are looked up in [DICT]. A word that is not in the
 * dictionary is tried again with common Turkish suffixes removed. Words that
 * still have no entry are kept as they are.
 */
object Translate {

    private val TR: Locale = Locale("tr", "TR")

    /** Multi/single-word Turkish → English term. Composite phrases come first. */
    private val DICT: Map<String, String> = mapOf(
        // -- Multi-word composites. --
        "kendinden sulamalı saksı" to "self watering planter",
        "araç telefon tutucu" to "car phone holder",
        "araba telefon tutucu" to "car phone holder",
        "havalandırma telefon tutucu" to "air vent phone holder",
        "magsafe telefon standı" to "magsafe phone stand",
        "telefon şarj standı" to "phone charging stand",
        "telefon standı" to "phone stand",
        "telefon tutucu" to "phone holder",
        "telefon tutucusu" to "phone holder",
        "tablet standı" to "tablet stand",
        "tablet tutucu" to "tablet holder",
        "laptop yükseltici" to "laptop stand",
        "dizüstü bilgisayar standı" to "laptop stand",
        "kulaklık askısı" to "headphone stand",
        "kulaklık standı" to "headphone stand",
        "kulaklık tutucu" to "headphone holder",
        "kablo düzenleyici" to "cable organizer",
        "kablo toplayıcı" to "cable organizer",
        "kablo tutucu" to "cable holder",
        "kablo klipsi" to "cable clip",
        "kablo kanalı" to "cable raceway",
        "diş fırçalık" to "toothbrush holder",
        "diş fırçası tutucu" to "toothbrush holder",
        "diş macunu sıkacağı" to "toothpaste squeezer",
        "duvar askısı" to "wall hook",
        "duvar kancası" to "wall hook",
        "duvar rafı" to "wall shelf",
        "duvar saati" to "wall clock",
        "duvar braketi" to "wall bracket",
        "kapaklı kutu" to "box with lid",
        "bölmeli kutu" to "compartment box",
        "kilitli kutu" to "latch box",
        "vida kutusu" to "screw organizer box",
        "pil kutusu" to "battery case",
        "pil düzenleyici" to "battery organizer",
        "sd kart kutusu" to "sd card holder",
        "gece lambası" to "night light",
        "ay lambası" to "moon lamp",
        "masa lambası" to "desk lamp",
        "kitap ayracı" to "bookmark",
        "kitap desteği" to "bookend",
        "kitap tutucu" to "book holder",
        "bardak altlığı" to "coaster",
        "kupa altlığı" to "coaster",
        "kumanda tutucu" to "remote holder",
        "kumanda standı" to "remote stand",
        "şarj standı" to "charging stand",
        "şarj istasyonu" to "charging dock",
        "akıllı saat standı" to "smartwatch stand",
        "saat standı" to "watch stand",
        "gözlük standı" to "glasses stand",
        "gözlük tutucu" to "glasses holder",
        "kapı tutucu" to "door stopper",
        "kapı stoperi" to "door stopper",
        "kapı kolu" to "door handle",
        "kapı menteşesi" to "door hinge",
        "pencere kolu" to "window handle",
        "kurabiye kalıbı" to "cookie cutter",
        "yedek parça" to "replacement part",
        "oyun kolu standı" to "controller stand",
        "oyun kolu tutucu" to "controller holder",
        "oyun kolu" to "controller",
        "yılbaşı süsü" to "christmas ornament",
        "yılbaşı ağacı" to "christmas tree",
        "fotoğraf çerçeve\u0073i" to "photo frame",
        "resim çerçevesi" to "picture frame",
        "buzdolabı mıknatısı" to "fridge magnet",
        "makara tutucu" to "spool holder",
        "filament tutucu" to "spool holder",
        "filament kılavuzu" to "filament guide",
        "filament klipsi" to "filament clip",
        "filament kurutucu" to "filament dryer",
        "dışkı kutusu" to "poop chute",
        "atık kutusu" to "purge bucket",
        "nozul kutusu" to "nozzle box",
        "kalem kutusu" to "pencil case",
        "masa düzenleyici" to "desk organizer",
        "çekmece düzenleyici" to "drawer organizer",
        "makyaj düzenleyici" to "makeup organizer",
        "takı standı" to "jewelry stand",
        "takı kutusu" to "jewelry box",
        "alet tutucu" to "tool holder",
        "el aleti askısı" to "tool wall mount",
        "matkap ucu" to "drill bit",
        "matkap tutucu" to "drill holder",
        "kumpas tutucu" to "caliper holder",
        "diş modeli" to "dental model",
        "diş kronu" to "dental crown",
        "diş kalıbı" to "dental impression tray",
        "cerrahi rehber" to "surgical guide",
        "çene modeli" to "jaw model",
        "implant modeli" to "dental implant model",
        "baharat rafı" to "spice rack",
        "peçete tutucu" to "napkin holder",
        "kağıt havlu tutucu" to "paper towel holder",
        "tuvalet kağıdı tutucu" to "toilet paper holder",
        "poşet klipsi" to "bag clip",
        "şişe açacağı" to "bottle opener",
        "konserve açacağı" to "can opener",
        "çiçek saksısı" to "flower pot",
        "sukulent saksısı" to "succulent planter",
        "orkide saksısı" to "orchid pot",
        "havalandırma kapağı" to "ventilation cover",
        "havalandırma menfezi" to "air vent grille",
        "fan kapağı" to "fan grill",
        "hortum adaptörü" to "hose adapter",
        "süpürge adaptörü" to "vacuum adapter",
        "kedi mama kabı" to "cat food bowl",
        "köpek mama kabı" to "dog bowl",
        "mama kabı" to "pet bowl",
        "kuş yemliği" to "bird feeder",
        "tavuk suluğu" to "chicken waterer",
        "tavuk yemliği" to "chicken feeder",
        "yumurta viyolü" to "egg tray",
        "kuluçka makinesi" to "egg incubator",
        "eklemli ejderha" to "articulated dragon",
        "eklemli figür" to "articulated figure",
        "stres oyuncağı" to "fidget toy",
        "stres çarkı" to "fidget spinner",
        "sonsuzluk küpü" to "infinity cube",
        "kalibrasyon küpü" to "calibration cube",
        "sıcaklık kulesi" to "temp tower",
        "köşe braketi" to "corner bracket",
        "l braket" to "l bracket",
        "rulman yatağı" to "bearing block",

        // -- Common single words. --
        "kol saati" to "watch",
        "telefon" to "phone",
        "tablet" to "tablet",
        "dizüstü" to "laptop",
        "laptop" to "laptop",
        "monitör" to "monitor",
        "ekran" to "screen",
        "klavye" to "keyboard",
        "fare" to "mouse",
        "hoparlör" to "speaker",
        "kulaklık" to "headphones",
        "kamera" to "camera",
        "webcam" to "webcam",
        "mikrofon" to "microphone",
        "kumanda" to "remote",
        "şarj" to "charger",
        "kablo" to "cable",
        "priz" to "socket",
        "fiş" to "plug",
        "pil" to "battery",
        "akü" to "battery",
        "led" to "led",
        "stand" to "stand",
        "standı" to "stand",
        "standi" to "stand",
        "stant" to "stand",
        "tutucu" to "holder",
        "tutacak" to "holder",
        "tutamak" to "handle",
        "yatak" to "mount",
        "askı" to "hanger",
        "askılık" to "hanger",
        "kanca" to "hook",
        "raf" to "shelf",
        "braket" to "bracket",
        "destek" to "support",
        "kılıf" to "case",
        "kapak" to "cover",
        "tıpa" to "plug",
        "conta" to "gasket",
        "kutu" to "box",
        "kutusu" to "box",
        "sandık" to "chest",
        "sepet" to "basket",
        "tepsi" to "tray",
        "düzenleyici" to "organizer",
        "organizer" to "organizer",
        "organizator" to "organizer",
        "ayırıcı" to "divider",
        "bölme" to "divider",
        "çanta" to "bag",
        "cüzdan" to "wallet",
        "kartlık" to "card holder",
        "saat" to "clock",
        "gözlük" to "glasses",
        "yüzük" to "ring",
        "kolye" to "necklace",
        "küpe" to "earring",
        "bilezik" to "bracelet",
        "bileklik" to "bracelet",
        "broş" to "brooch",
        "toka" to "buckle",
        "anahtarlık" to "keychain",
        "anahtar" to "key",
        "kalemlik" to "pen holder",
        "kalem" to "pen",
        "silgi" to "eraser",
        "cetvel" to "ruler",
        "pergel" to "compass",
        "ataş" to "paperclip",
        "saksı" to "planter",
        "vazo" to "vase",
        "lamba" to "lamp",
        "abajur" to "lampshade",
        "avize" to "chandelier",
        "fener" to "lantern",
        "mum" to "candle",
        "mumluk" to "candle holder",
        "şamdan" to "candlestick",
        "çerçeve" to "frame",
        "ayna" to "mirror",
        "bardak" to "cup",
        "kupa" to "mug",
        "tabak" to "plate",
        "kase" to "bowl",
        "şişe" to "bottle",
        "kavanoz" to "jar",
        "kaşık" to "spoon",
        "çatal" to "fork",
        "bıçak" to "knife",
        "rende" to "grater",
        "huni" to "funnel",
        "süzgeç" to "strainer",
        "kalıp" to "mold",
        "kesici" to "cutter",
        "sabunluk" to "soap dish",
        "peçetelik" to "napkin holder",
        "baharatlık" to "spice rack",
        "yağdanlık" to "oil dispenser",
        "tuzluk" to "salt shaker",
        "mutfak" to "kitchen",
        "banyo" to "bathroom",
        "salon" to "living room",
        "bahçe" to "garden",
        "balkon" to "balcony",
        "garaj" to "garage",
        "atölye" to "workshop",
        "klinik" to "clinic",
        "ofis" to "office",
        "çekmece" to "drawer",
        "dolap" to "cabinet",
        "kapı" to "door",
        "pencere" to "window",
        "duvar" to "wall",
        "masa" to "desk",
        "sandalye" to "chair",
        "koltuk" to "armchair",
        "perde" to "curtain",
        "korniş" to "curtain track",
        "halı" to "carpet",
        "dişli" to "gear",
        "rulman" to "bearing",
        "kasnak" to "pulley",
        "kayış" to "belt",
        "mil" to "shaft",
        "burç" to "bushing",
        "yay" to "spring",
        "vida" to "screw",
        "somun" to "nut",
        "cıvata" to "bolt",
        "pul" to "washer",
        "dübel" to "dowel",
        "pim" to "pin",
        "menteşe" to "hinge",
        "mandal" to "latch",
        "kilit" to "lock",
        "sürgü" to "slider",
        "ray" to "rail",
        "klips" to "clip",
        "kelepçe" to "clamp",
        "mengene" to "vise",
        "işkence" to "clamp",
        "mıknatıs" to "magnet",
        "tekerlek" to "wheel",
        "teker" to "wheel",
        "kulp" to "handle",
        "sap" to "handle",
        "topuz" to "knob",
        "düğme" to "button",
        "anahtar" to "wrench",
        "tornavida" to "screwdriver",
        "pense" to "pliers",
        "çekiç" to "hammer",
        "testere" to "saw",
        "matkap" to "drill",
        "kumpas" to "caliper",
        "ayak" to "foot",
        "adaptör" to "adapter",
        "aparat" to "adapter",
        "konnektör" to "connector",
        "rekor" to "fitting",
        "vana" to "valve",
        "musluk" to "faucet",
        "hortum" to "hose",
        "boru" to "pipe",
        "dirsek" to "elbow",
        "tapa" to "cap",
        "menfez" to "vent",
        "ızgara" to "grille",
        "filtre" to "filter",
        "fan" to "fan",
        "pervane" to "propeller",
        "parça" to "part",
        "alet" to "tool",
        "makara" to "spool",
        "nozul" to "nozzle",
        "ekstruder" to "extruder",
        "kazıyıcı" to "scraper",
        "spatul" to "spatula",
        "kalibrasyon" to "calibration",
        "test" to "test",
        "oyuncak" to "toy",
        "figür" to "figure",
        "aksiyon" to "action",
        "karakter" to "character",
        "heykel" to "statue",
        "büst" to "bust",
        "minyatür" to "miniature",
        "diorama" to "diorama",
        "maket" to "scale model",
        "maske" to "mask",
        "kask" to "helmet",
        "miğfer" to "helmet",
        "zırh" to "armor",
        "kılıç" to "sword",
        "hançer" to "dagger",
        "balta" to "axe",
        "kalkan" to "shield",
        "asa" to "wand",
        "rozet" to "badge",
        "madalya" to "medal",
        "kupa" to "trophy",
        "tabela" to "sign",
        "plaka" to "plate",
        "isimlik" to "nameplate",
        "isim" to "name",
        "harf" to "letter",
        "rakam" to "number",
        "logo" to "logo",
        "amblem" to "emblem",
        "satranç" to "chess",
        "pulu" to "token",
        "zar" to "dice",
        "yapboz" to "puzzle",
        "labirent" to "maze",
        "topaç" to "spinning top",
        "düdük" to "whistle",
        "flüt" to "flute",
        "gitar" to "guitar",
        "pena" to "guitar pick",
        "oyun" to "game",
        "ejderha" to "dragon",
        "kedi" to "cat",
        "yavru" to "kitten",
        "köpek" to "dog",
        "kuş" to "bird",
        "papağan" to "parrot",
        "baykuş" to "owl",
        "kartal" to "eagle",
        "tavuk" to "chicken",
        "horoz" to "rooster",
        "civciv" to "chick",
        "hindi" to "turkey",
        "ördek" to "duck",
        "balık" to "fish",
        "köpekbalığı" to "shark",
        "yunus" to "dolphin",
        "balina" to "whale",
        "kaplumbağa" to "turtle",
        "at" to "horse",
        "aslan" to "lion",
        "kaplan" to "tiger",
        "kurt" to "wolf",
        "tilki" to "fox",
        "ayı" to "bear",
        "panda" to "panda",
        "tavşan" to "rabbit",
        "sincap" to "squirrel",
        "kirpi" to "hedgehog",
        "fil" to "elephant",
        "zürafa" to "giraffe",
        "maymun" to "monkey",
        "kurbağa" to "frog",
        "yılan" to "snake",
        "kertenkele" to "lizard",
        "bukalemun" to "chameleon",
        "timsah" to "crocodile",
        "ahtapot" to "octopus",
        "yengeç" to "crab",
        "örümcek" to "spider",
        "arı" to "bee",
        "kelebek" to "butterfly",
        "uğurböceği" to "ladybug",
        "salyangoz" to "snail",
        "dinozor" to "dinosaur",
        "iskelet" to "skeleton",
        "kafatası" to "skull",
        "kemik" to "bone",
        "kalp" to "heart",
        "beyin" to "brain",
        "diş" to "tooth",
        "kron" to "crown",
        "çene" to "jaw",
        "implant" to "implant",
        "protez" to "prosthesis",
        "anatomi" to "anatomy",
        "el" to "hand",
        "kol" to "arm",
        "parmak" to "finger",
        "kale" to "castle",
        "kule" to "tower",
        "köprü" to "bridge",
        "ev" to "house",
        "kulübe" to "cabin",
        "çadır" to "tent",
        "araba" to "car",
        "araç" to "car",
        "kamyon" to "truck",
        "traktör" to "tractor",
        "işmakinesi" to "excavator",
        "kepçe" to "excavator",
        "otobüs" to "bus",
        "uçak" to "airplane",
        "helikopter" to "helicopter",
        "drone" to "drone",
        "gemi" to "ship",
        "tekne" to "boat",
        "denizaltı" to "submarine",
        "bisiklet" to "bicycle",
        "motosiklet" to "motorcycle",
        "scooter" to "scooter",
        "tren" to "train",
        "lokomotif" to "locomotive",
        "roket" to "rocket",
        "uzay" to "space",
        "astronot" to "astronaut",
        "robot" to "robot",
        "çiçek" to "flower",
        "gül" to "rose",
        "lale" to "tulip",
        "papatya" to "daisy",
        "kaktüs" to "cactus",
        "sukulent" to "succulent",
        "bonsai" to "bonsai",
        "mantar" to "mushroom",
        "yaprak" to "leaf",
        "bitki" to "plant",
        "ağaç" to "tree",
        "sulama" to "irrigation",
        "fıskiye" to "sprinkler",
        "yılbaşı" to "christmas",
        "noel" to "christmas",
        "süs" to "ornament",
        "cadılar" to "halloween",
        "balkabağı" to "pumpkin",
        "hayalet" to "ghost",
        "bebek" to "baby",
        "çocuk" to "kids",
        "ayakkabı" to "shoe",
        "terlik" to "slipper",
        "tabanlık" to "insole",
        "esnek" to "flexible",
        "eklemli" to "articulated",
        "hareketli" to "articulated",
        "desteksiz" to "no supports",
        "tekparça" to "print in place",
        "ücretsiz" to "free",
        "bedava" to "free",
        "kapaklı" to "with lid",
        "mıknatıslı" to "magnetic",
        "katlanır" to "foldable",
        "ayarlanabilir" to "adjustable",
        "modüler" to "modular",
        "büyük" to "large",
        "küçük" to "small",
        "mini" to "mini",
        "dekor" to "decor",
        "dekorasyon" to "decoration",
        "süsleme" to "decoration",
        "hediye" to "gift"
    )

    /** Turkish inflection suffixes stripped from a word to find its dictionary stem. */
    private val SUFFIXES: List<String> = listOf(
        "ları", "leri", "lar", "ler", "ının", "inin", "unun", "ünün",
        "ndan", "nden", "dan", "den", "tan", "ten",
        "yla", "yle", "la", "le",
        "sına", "sine", "suna", "süne",
        "na", "ne", "ya", "ye",
        "sı", "si", "su", "sü", "ı", "i", "u", "ü"
    )

    /**
     * Translate each whitespace-delimited word that has an English equivalent in
     * [DICT]. Leaves unknown words untouched. Returns null when the input is blank,
     * nothing was translated, or the result equals the normalized input.
     */
    fun toEnglish(query: String): String? {
        // Trimming, lowercasing and collapsing runs of whitespace to single spaces gives a
        // canonical form. The composite pass relies on this form to find " key " patterns, and the
        // final comparison uses it to decide whether anything changed. For example, "  Telefon
        // TUTUCU " becomes "telefon tutucu".
        val normalized = query.trim().lowercase(TR).replace(Regex("\\s+"), " ")
        // A blank or whitespace-only query has nothing to translate, so it yields null instead of
        // an empty string.
        if (normalized.isEmpty()) return null

        // KEYS is sorted by length descending, so longer composites are replaced first.
        var working = " $normalized "
        // Set by every successful phrase, word or stem lookup. Together with the equality check at
        // the end, it decides between returning text and returning null.
        var changed = false
        for (key in KEYS) {
            // Only keys containing a space are handled here. Single words are translated per token
            // below, where the suffix-stripping fallback can also apply.
            if (key.contains(' ')) {
                // Padding both the working string and the key with spaces makes the match
                // whole-word only. With the padding, "telefon standı" also matches at the very
                // start or end of the query but never inside a longer word. Because KEYS is
                // longest first, "telefon şarj standı" becomes "phone charging stand" before the
                // shorter "şarj standı" can claim part of it.
                val pattern = " $key "
                if (working.contains(pattern)) {
                    // String.replace swaps every occurrence of the phrase. The English text is
                    // wrapped in spaces again, so neighbouring words stay separated for the later
                    // split.
                    working = working.replace(pattern, " ${DICT[key]} ")
                    changed = true
                }
            }
        }

        // Per-word translation on space-separated tokens.
        val words = working.trim().split(' ').map { word ->
            val direct = DICT[word]
            if (direct != null) {
                // A direct hit counts as a change even when the English equals the Turkish, as
                // with "tablet". The final equality check then filters out such no-op results.
                changed = true
                direct
            } else {
                // Suffix-strip: "telefonları" -> strip suffix -> "telefon" -> translate.
                var handled: String? = null
                // Suffixes are tried in list order, and the first one whose remaining stem is in
                // DICT wins. For example, "kabloları" ends with "ları" and leaves the stem
                // "kablo", which gives "cable". A word that matches no suffix, or whose stems are
                // all unknown, falls through unchanged.
                for (suffix in SUFFIXES) {
                    // The length guard keeps the stem at least three characters long. For example,
                    // "telefonları" (11 characters) with "ları" (4) passes because 11 > 6, and
                    // "telefon" is looked up. For "ayı" with suffix "ı", 3 > 3 fails, so the word
                    // is never reduced to "ay".
                    if (word.length > suffix.length + 2 && word.endsWith(suffix)) {
                        val stem = word.removeSuffix(suffix)
                        val translated = DICT[stem]
                        if (translated != null) {
                            handled = translated
                            break
                        }
                    }
                }
                if (handled != null) {
                    changed = true
                    handled
                } else {
                    // An unknown word is kept as typed, so mixed queries such as brand names or
                    // English words pass through into the result.
                    word
                }
            }
        }

        // Multi-word translations are already joined by single spaces. The extra collapse and trim
        // only guard the joined result's spacing.
        val joined = words.joinToString(" ").replace(Regex("\\s+"), " ").trim()
        // The result is null when nothing was looked up, or when translation reproduced the input
        // exactly. For example, "tablet" maps to "tablet", so changed is true but joined equals
        // normalized, and null is returned. "telefon tutucu" returns "phone holder".
        return if (changed && joined != normalized) joined else null
    }

    /**
     * Common search terms, offered as suggestions after the history matches.
     */
    val POPULAR_TERMS: List<String> = listOf(
        "telefon tutucu",
        "telefon standı",
        "vazo",
        "saksı",
        "kendinden sulamalı saksı",
        "anahtarlık",
        "kutu",
        "kapaklı kutu",
        "organizer",
        "masa düzenleyici",
        "çekmece düzenleyici",
        "kablo düzenleyici",
        "figür",
        "eklemli ejderha",
        "dişli",
        "kanca",
        "duvar kancası",
        "askı",
        "kulaklık askısı",
        "oyuncak",
        "stres oyuncağı",
        "yedek parça",
        "kapak",
        "havalandırma kapağı",
        "adaptör",
        "hortum adaptörü",
        "braket",
        "köşe braketi",
        "diş modeli",
        "diş kronu",
        "cerrahi rehber",
        "makara tutucu",
        "kobra s1",
        "mama kabı",
        "bardak altlığı",
    )

    /**
     * Build auto-suggestions for the search box. Combines:
     *   1. Recent history that starts with `input` (prefix match, best signal)
     *   2. Recent history containing `input` anywhere (fuzzy fallback)
     *   3. [POPULAR_TERMS] containing the query
     *   4. Dictionary keys (Turkish) that start with the query — helps Turkish users
     *      recall the correct term
     *
     * An empty input returns the first [limit] history entries. Duplicates are
     * removed while preserving insertion order. Returns a list capped at [limit]
     * entries so it doesn't flood a narrow popup.
     */
    fun suggestions(input: String, history: List<String>, limit: Int = 8): List<String> {
        // The query is lowercased with the Turkish locale so that it compares consistently with
        // history entries lowercased the same way. Entries are still returned in their original
        // casing.
        val q = input.trim().lowercase(TR)
        // An empty query has nothing to match against, so the most recent history is offered as
        // is, in its given order and capped at limit.
        if (q.isEmpty()) return history.take(limit)

        // LinkedHashSet drops duplicates while keeping first-insertion order. An entry found as a
        // prefix match in step 1 keeps its early position when step 2 finds it again.
        val out = LinkedHashSet<String>()
        // 1) prefix matches in history
        history.forEach { h ->
            if (h.lowercase(TR).startsWith(q) && !h.equals(q, true)) out.add(h)
            // Inside an inline forEach, this return leaves suggestions itself, not just the
            // lambda. Filling the list in an early step therefore skips all later sources.
            if (out.size >= limit) return out.toList()
        }
        // 2) substring matches in history
        history.forEach { h ->
            if (h.lowercase(TR).contains(q) && !h.equals(q, true)) out.add(h)
            // Prefix matches were added in step 1, so only entries containing the query further
            // inside add new items here. An entry equal to the query, ignoring case, is skipped in
            // both steps because suggesting exactly what was typed adds nothing.
            if (out.size >= limit) return out.toList()
        }
        // 3) popular terms
        POPULAR_TERMS.forEach { p ->
            if (p.startsWith(q) || p.contains(q)) out.add(p)
            // POPULAR_TERMS are matched against the lowercased query without being lowercased
            // themselves. The listed terms are already lowercase.
            if (out.size >= limit) return out.toList()
        }
        // 4) dictionary keys (Turkish)
        DICT.keys.forEach { k ->
            if (k.startsWith(q) && k != q) out.add(k)
            if (out.size >= limit) return out.toList()
        }
        // This is reached when all four sources together give fewer than limit items, and then the
        // list may be shorter than limit or empty.
        return out.toList()
    }

    /**
     * Keys are sorted longest first so that toEnglish replaces longer composites before the
     * shorter phrases they contain. sortedByDescending is stable, so keys of equal length keep
     * their DICT order. This property is declared after DICT, so DICT is already initialized when
     * the sort runs.
     */
    private val KEYS: List<String> = DICT.keys.sortedByDescending { it.length }
}
