/*
 * Defines a fixed list of countries, each carrying a display description, a numeric code, a region
 * and a flag saying whether state selection is offered. It also defines a nested region enum that
 * forms a tree through parent links. Each country in the list points at a region that no other
 * region names as its parent, and calling getParent() repeatedly from there climbs to a top-level
 * region whose parent is null. The constructor assertions run while each enum class is
 * initialized, so a blank description or a missing region stops the class from loading instead of
 * failing at a later lookup. Persistence goes through toDB, which writes the lower-case constant
 * name, and fromDB, which hands a stored code to EnumHelper for the reverse lookup.
 */
package com.brarolix.mt.commons.vo;

import com.brarolix.mt.commons.dao.DBAware;
import com.brarolix.mt.commons.dao.EnumHelper;

import org.springframework.util.Assert;

/**
 * The stored form of a country is derived from the constant's own name, not from desc or
 * numericCode. Renaming a constant therefore changes what toDB writes, and rows already saved
 * under the old name no longer match any constant. Editing a description or numeric code leaves
 * stored values untouched.
 */
public enum CountryEnum implements DBAware {
    /**
     * US is declared first, so values() and ordinal() start with it; inserting, moving or removing
     * a constant shifts every later ordinal. Only US and CA pass true as the last argument, so
     * isStateSelectionSupported() is false for every other country. Arguments go in the order
     * (description, numeric code, region, state flag).
     */
    US("United States", 840, RegionEnum.NORTHERN_AMERICA, true),
    AF("Afghanistan", 4, RegionEnum.SOUTHERN_ASIA, false),
    AX("Åland Islands", 248, RegionEnum.NORTHERN_EUROPE, false),
    AL("Albania", 8, RegionEnum.SOUTHERN_EUROPE, false),
    DZ("Algeria", 12, RegionEnum.NORTHERN_AFRICA, false),
    AS("American Samoa", 16, RegionEnum.POLYNESIA, false),
    AD("Andorra", 20, RegionEnum.SOUTHERN_EUROPE, false),
    AO("Angola", 24, RegionEnum.MIDDLE_AFRICA, false),
    AI("Anguilla", 660, RegionEnum.CARIBBEAN, false),
    AG("Antigua and Barbuda", 28, RegionEnum.CARIBBEAN, false),
    AR("Argentina", 32, RegionEnum.SOUTH_AMERICA, false),
    AM("Armenia", 51, RegionEnum.WESTERN_ASIA, false),
    AW("Aruba", 533, RegionEnum.CARIBBEAN, false),
    AU("Australia", 36, RegionEnum.AUSTRALIA_AND_NEW_ZEALAND, false),
    AT("Austria", 40, RegionEnum.WESTERN_EUROPE, false),
    AZ("Azerbaijan", 31, RegionEnum.WESTERN_ASIA, false),
    BS("Bahamas", 44, RegionEnum.CARIBBEAN, false),
    BH("Bahrain", 48, RegionEnum.WESTERN_ASIA, false),
    BD("Bangladesh", 50, RegionEnum.SOUTHERN_ASIA, false),
    BB("Barbados", 52, RegionEnum.CARIBBEAN, false),
    BY("Belarus", 112, RegionEnum.EASTERN_EUROPE, false),
    BE("Belgium", 56, RegionEnum.WESTERN_EUROPE, false),
    BZ("Belize", 84, RegionEnum.CENTRAL_AMERICA, false),
    BJ("Benin", 204, RegionEnum.WESTERN_AFRICA, false),
    BM("Bermuda", 60, RegionEnum.NORTHERN_AMERICA, false),
    BT("Bhutan", 64, RegionEnum.SOUTHERN_ASIA, false),
    BO("Bolivia, Plurinational State of", 68, RegionEnum.SOUTH_AMERICA, false),
    BQ("Bonaire, Sint Eustatius and Saba", 535, RegionEnum.CARIBBEAN, false),
    BA("Bosnia and Herzegovina", 70, RegionEnum.SOUTHERN_EUROPE, false),
    BW("Botswana", 72, RegionEnum.SOUTHERN_AFRICA, false),
    BR("Brazil", 76, RegionEnum.SOUTH_AMERICA, false),
    IO("British Indian Ocean Territory", 86, RegionEnum.SOUTHERN_ASIA, false),
    BN("Brunei Darussalam", 96, RegionEnum.SOUTH_EASTERN_ASIA, false),
    BG("Bulgaria", 100, RegionEnum.EASTERN_EUROPE, false),
    BF("Burkina Faso", 854, RegionEnum.WESTERN_AFRICA, false),
    BI("Burundi", 108, RegionEnum.EASTERN_AFRICA, false),
    KH("Cambodia", 116, RegionEnum.SOUTH_EASTERN_ASIA, false),
    CM("Cameroon", 120, RegionEnum.MIDDLE_AFRICA, false),
    CA("Canada", 124, RegionEnum.NORTHERN_AMERICA, true),
    CV("Cape Verde", 132, RegionEnum.WESTERN_AFRICA, false),
    KY("Cayman Islands", 136, RegionEnum.CARIBBEAN, false),
    CF("Central African Republic", 140, RegionEnum.MIDDLE_AFRICA, false),
    TD("Chad", 148, RegionEnum.MIDDLE_AFRICA, false),
    CL("Chile", 152, RegionEnum.SOUTH_AMERICA, false),
    CN("China", 156, RegionEnum.EASTERN_ASIA, false),
    CX("Christmas Island", 162, RegionEnum.AUSTRALIA_AND_NEW_ZEALAND, false),
    CC("Cocos (Keeling) Islands", 166, RegionEnum.AUSTRALIA_AND_NEW_ZEALAND, false),
    CO("Colombia", 170, RegionEnum.SOUTH_AMERICA, false),
    KM("Comoros", 174, RegionEnum.EASTERN_AFRICA, false),
    CG("Congo", 178, RegionEnum.MIDDLE_AFRICA, false),
    CD("Congo, the Democratic Republic of the", 180, RegionEnum.MIDDLE_AFRICA, false),
    CK("Cook Islands", 184, RegionEnum.POLYNESIA, false),
    CR("Costa Rica", 188, RegionEnum.CENTRAL_AMERICA, false),
    CI("Côte d'Ivoire", 384, RegionEnum.WESTERN_AFRICA, false),
    HR("Croatia", 191, RegionEnum.SOUTHERN_EUROPE, false),
    CU("Cuba", 192, RegionEnum.CARIBBEAN, false),
    CW("Curaçao", 531, RegionEnum.CARIBBEAN, false),
    CY("Cyprus", 196, RegionEnum.WESTERN_ASIA, false),
    CZ("Czech Republic", 203, RegionEnum.EASTERN_EUROPE, false),
    DK("Denmark", 208, RegionEnum.NORTHERN_EUROPE, false),
    DJ("Djibouti", 262, RegionEnum.EASTERN_AFRICA, false),
    DM("Dominica", 212, RegionEnum.CARIBBEAN, false),
    DO("Dominican Republic", 214, RegionEnum.CARIBBEAN, false),
    EC("Ecuador", 218, RegionEnum.SOUTH_AMERICA, false),
    EG("Egypt", 818, RegionEnum.NORTHERN_AFRICA, false),
    SV("El Salvador", 222, RegionEnum.CENTRAL_AMERICA, false),
    GQ("Equatorial Guinea", 226, RegionEnum.MIDDLE_AFRICA, false),
    ER("Eritrea", 232, RegionEnum.EASTERN_AFRICA, false),
    EE("Estonia", 233, RegionEnum.NORTHERN_EUROPE, false),
    ET("Ethiopia", 231, RegionEnum.EASTERN_AFRICA, false),
    FK("Falkland Islands (Malvinas)", 238, RegionEnum.SOUTH_AMERICA, false),
    FO("Faroe Islands", 234, RegionEnum.NORTHERN_EUROPE, false),
    FJ("Fiji", 242, RegionEnum.MELANESIA, false),
    FI("Finland", 246, RegionEnum.NORTHERN_EUROPE, false),
    FR("France", 250, RegionEnum.WESTERN_EUROPE, false),
    GF("French Guiana", 254, RegionEnum.SOUTH_AMERICA, false),
    PF("French Polynesia", 258, RegionEnum.POLYNESIA, false),
    GA("Gabon", 266, RegionEnum.MIDDLE_AFRICA, false),
    GM("Gambia", 270, RegionEnum.WESTERN_AFRICA, false),
    GE("Georgia", 268, RegionEnum.WESTERN_ASIA, false),
    DE("Germany", 276, RegionEnum.WESTERN_EUROPE, false),
    GH("Ghana", 288, RegionEnum.WESTERN_AFRICA, false),
    GI("Gibraltar", 292, RegionEnum.SOUTHERN_EUROPE, false),
    GR("Greece", 300, RegionEnum.SOUTHERN_EUROPE, false),
    GL("Greenland", 304, RegionEnum.NORTHERN_AMERICA, false),
    GD("Grenada", 308, RegionEnum.CARIBBEAN, false),
    GP("Guadeloupe", 312, RegionEnum.CARIBBEAN, false),
    GU("Guam", 316, RegionEnum.MICRONESIA, false),
    GT("Guatemala", 320, RegionEnum.CENTRAL_AMERICA, false),
    GG("Guernsey", 831, RegionEnum.NORTHERN_EUROPE, false),
    GN("Guinea", 324, RegionEnum.WESTERN_AFRICA, false),
    GW("Guinea-Bissau", 624, RegionEnum.WESTERN_AFRICA, false),
    GY("Guyana", 328, RegionEnum.SOUTH_AMERICA, false),
    HT("Haiti", 332, RegionEnum.CARIBBEAN, false),
    VA("Holy See (Vatican City State)", 336, RegionEnum.SOUTHERN_EUROPE, false),
    HN("Honduras", 340, RegionEnum.CENTRAL_AMERICA, false),
    HK("Hong Kong", 344, RegionEnum.EASTERN_ASIA, false),
    HU("Hungary", 348, RegionEnum.EASTERN_EUROPE, false),
    IS("Iceland", 352, RegionEnum.NORTHERN_EUROPE, false),
    IN("India", 356, RegionEnum.SOUTHERN_ASIA, false),
    ID("Indonesia", 360, RegionEnum.SOUTH_EASTERN_ASIA, false),
    IR("Iran, Islamic Republic of", 364, RegionEnum.SOUTHERN_ASIA, false),
    IQ("Iraq", 368, RegionEnum.WESTERN_ASIA, false),
    IE("Ireland", 372, RegionEnum.NORTHERN_EUROPE, false),
    IM("Isle of Man", 833, RegionEnum.NORTHERN_EUROPE, false),
    IL("Israel", 376, RegionEnum.WESTERN_ASIA, false),
    IT("Italy", 380, RegionEnum.SOUTHERN_EUROPE, false),
    JM("Jamaica", 388, RegionEnum.CARIBBEAN, false),
    JP("Japan", 392, RegionEnum.EASTERN_ASIA, false),
    JE("Jersey", 832, RegionEnum.NORTHERN_EUROPE, false),
    JO("Jordan", 400, RegionEnum.WESTERN_ASIA, false),
    KZ("Kazakhstan", 398, RegionEnum.CENTRAL_ASIA, false),
    KE("Kenya", 404, RegionEnum.EASTERN_AFRICA, false),
    KI("Kiribati", 296, RegionEnum.MICRONESIA, false),
    KP("Korea, Democratic People's Republic of", 408, RegionEnum.EASTERN_ASIA, false),
    KR("Korea, Republic of", 410, RegionEnum.EASTERN_ASIA, false),
    KW("Kuwait", 414, RegionEnum.WESTERN_ASIA, false),
    KG("Kyrgyzstan", 417, RegionEnum.CENTRAL_ASIA, false),
    LA("Lao People's Democratic Republic", 418, RegionEnum.SOUTH_EASTERN_ASIA, false),
    LV("Latvia", 428, RegionEnum.NORTHERN_EUROPE, false),
    LB("Lebanon", 422, RegionEnum.WESTERN_ASIA, false),
    LS("Lesotho", 426, RegionEnum.SOUTHERN_AFRICA, false),
    LR("Liberia", 430, RegionEnum.WESTERN_AFRICA, false),
    LY("Libya", 434, RegionEnum.NORTHERN_AFRICA, false),
    LI("Liechtenstein", 438, RegionEnum.WESTERN_EUROPE, false),
    LT("Lithuania", 440, RegionEnum.NORTHERN_EUROPE, false),
    LU("Luxembourg", 442, RegionEnum.WESTERN_EUROPE, false),
    MO("Macao", 446, RegionEnum.EASTERN_ASIA, false),
    MK("Macedonia, the former Yugoslav Republic of", 807, RegionEnum.SOUTHERN_EUROPE, false),
    MG("Madagascar", 450, RegionEnum.EASTERN_AFRICA, false),
    MW("Malawi", 454, RegionEnum.EASTERN_AFRICA, false),
    MY("Malaysia", 458, RegionEnum.SOUTH_EASTERN_ASIA, false),
    MV("Maldives", 462, RegionEnum.SOUTHERN_ASIA, false),
    ML("Mali", 466, RegionEnum.WESTERN_AFRICA, false),
    MT("Malta", 470, RegionEnum.SOUTHERN_EUROPE, false),
    MH("Marshall Islands", 584, RegionEnum.MICRONESIA, false),
    MQ("Martinique", 474, RegionEnum.CARIBBEAN, false),
    MR("Mauritania", 478, RegionEnum.WESTERN_AFRICA, false),
    MU("Mauritius", 480, RegionEnum.EASTERN_AFRICA, false),
    YT("Mayotte", 175, RegionEnum.EASTERN_AFRICA, false),
    MX("Mexico", 484, RegionEnum.CENTRAL_AMERICA, false),
    FM("Micronesia, Federated States of", 583, RegionEnum.MICRONESIA, false),
    MD("Moldova, Republic of", 498, RegionEnum.EASTERN_EUROPE, false),
    MC("Monaco", 492, RegionEnum.WESTERN_EUROPE, false),
    MN("Mongolia", 496, RegionEnum.EASTERN_ASIA, false),
    ME("Montenegro", 499, RegionEnum.SOUTHERN_EUROPE, false),
    MS("Montserrat", 500, RegionEnum.CARIBBEAN, false),
    MA("Morocco", 504, RegionEnum.NORTHERN_AFRICA, false),
    MZ("Mozambique", 508, RegionEnum.EASTERN_AFRICA, false),
    MM("Myanmar", 104, RegionEnum.SOUTH_EASTERN_ASIA, false),
    NA("Namibia", 516, RegionEnum.SOUTHERN_AFRICA, false),
    NR("Nauru", 520, RegionEnum.MICRONESIA, false),
    NP("Nepal", 524, RegionEnum.SOUTHERN_ASIA, false),
    NL("Netherlands", 528, RegionEnum.WESTERN_EUROPE, false),
    NC("New Caledonia", 540, RegionEnum.MELANESIA, false),
    NZ("New Zealand", 554, RegionEnum.AUSTRALIA_AND_NEW_ZEALAND, false),
    NI("Nicaragua", 558, RegionEnum.CENTRAL_AMERICA, false),
    NE("Niger", 562, RegionEnum.WESTERN_AFRICA, false),
    NG("Nigeria", 566, RegionEnum.WESTERN_AFRICA, false),
    NU("Niue", 570, RegionEnum.POLYNESIA, false),
    NF("Norfolk Island", 574, RegionEnum.AUSTRALIA_AND_NEW_ZEALAND, false),
    MP("Northern Mariana Islands", 580, RegionEnum.MICRONESIA, false),
    NO("Norway", 578, RegionEnum.NORTHERN_EUROPE, false),
    OM("Oman", 512, RegionEnum.WESTERN_ASIA, false),
    PK("Pakistan", 586, RegionEnum.SOUTHERN_ASIA, false),
    PW("Palau", 585, RegionEnum.MICRONESIA, false),
    PA("Panama", 591, RegionEnum.CENTRAL_AMERICA, false),
    PG("Papua New Guinea", 598, RegionEnum.MELANESIA, false),
    PY("Paraguay", 600, RegionEnum.SOUTH_AMERICA, false),
    PE("Peru", 604, RegionEnum.SOUTH_AMERICA, false),
    PH("Philippines", 608, RegionEnum.SOUTH_EASTERN_ASIA, false),
    PN("Pitcairn", 612, RegionEnum.POLYNESIA, false),
    PL("Poland", 616, RegionEnum.EASTERN_EUROPE, false),
    PT("Portugal", 620, RegionEnum.SOUTHERN_EUROPE, false),
    PR("Puerto Rico", 630, RegionEnum.CARIBBEAN, false),
    QA("Qatar", 634, RegionEnum.WESTERN_ASIA, false),
    RE("Réunion", 638, RegionEnum.EASTERN_AFRICA, false),
    RO("Romania", 642, RegionEnum.EASTERN_EUROPE, false),
    RU("Russian Federation", 643, RegionEnum.EASTERN_EUROPE, false),
    RW("Rwanda", 646, RegionEnum.EASTERN_AFRICA, false),
    BL("Saint Barthélemy", 652, RegionEnum.CARIBBEAN, false),
    SH("Saint Helena, Ascension and Tristan da Cunha", 654, RegionEnum.WESTERN_AFRICA, false),
    KN("Saint Kitts and Nevis", 659, RegionEnum.CARIBBEAN, false),
    LC("Saint Lucia", 662, RegionEnum.CARIBBEAN, false),
    MF("Saint Martin (French part)", 663, RegionEnum.CARIBBEAN, false),
    PM("Saint Pierre and Miquelon", 666, RegionEnum.NORTHERN_AMERICA, false),
    VC("Saint Vincent and the Grenadines", 670, RegionEnum.CARIBBEAN, false),
    WS("Samoa", 882, RegionEnum.POLYNESIA, false),
    SM("San Marino", 674, RegionEnum.SOUTHERN_EUROPE, false),
    ST("Sao Tome and Principe", 678, RegionEnum.MIDDLE_AFRICA, false),
    SA("Saudi Arabia", 682, RegionEnum.WESTERN_ASIA, false),
    SN("Senegal", 686, RegionEnum.WESTERN_AFRICA, false),
    RS("Serbia", 688, RegionEnum.SOUTHERN_EUROPE, false),
    SC("Seychelles", 690, RegionEnum.EASTERN_AFRICA, false),
    SL("Sierra Leone", 694, RegionEnum.WESTERN_AFRICA, false),
    SG("Singapore", 702, RegionEnum.SOUTH_EASTERN_ASIA, false),
    SX("Sint Maarten (Dutch part)", 534, RegionEnum.CARIBBEAN, false),
    SK("Slovakia", 703, RegionEnum.EASTERN_EUROPE, false),
    SI("Slovenia", 705, RegionEnum.SOUTHERN_EUROPE, false),
    SB("Solomon Islands", 90, RegionEnum.MELANESIA, false),
    SO("Somalia", 706, RegionEnum.EASTERN_AFRICA, false),
    ZA("South Africa", 710, RegionEnum.SOUTHERN_AFRICA, false),
    SS("South Sudan", 728, RegionEnum.NORTHERN_AFRICA, false),
    ES("Spain", 724, RegionEnum.SOUTHERN_EUROPE, false),
    LK("Sri Lanka", 144, RegionEnum.SOUTHERN_ASIA, false),
    SD("Sudan", 729, RegionEnum.NORTHERN_AFRICA, false),
    SR("Suriname", 740, RegionEnum.SOUTH_AMERICA, false),
    SJ("Svalbard and Jan Mayen", 744, RegionEnum.NORTHERN_EUROPE, false),
    SZ("Swaziland", 748, RegionEnum.SOUTHERN_AFRICA, false),
    SE("Sweden", 752, RegionEnum.NORTHERN_EUROPE, false),
    CH("Switzerland", 756, RegionEnum.WESTERN_EUROPE, false),
    SY("Syrian Arab Republic", 760, RegionEnum.WESTERN_ASIA, false),
    TW("Taiwan, Province of China", 158, RegionEnum.EASTERN_ASIA, false),
    TJ("Tajikistan", 762, RegionEnum.CENTRAL_ASIA, false),
    TZ("Tanzania, United Republic of", 834, RegionEnum.EASTERN_AFRICA, false),
    TH("Thailand", 764, RegionEnum.SOUTH_EASTERN_ASIA, false),
    TL("Timor-Leste", 626, RegionEnum.SOUTH_EASTERN_ASIA, false),
    TG("Togo", 768, RegionEnum.WESTERN_AFRICA, false),
    TK("Tokelau", 772, RegionEnum.POLYNESIA, false),
    TO("Tonga", 776, RegionEnum.POLYNESIA, false),
    TT("Trinidad and Tobago", 780, RegionEnum.CARIBBEAN, false),
    TN("Tunisia", 788, RegionEnum.NORTHERN_AFRICA, false),
    TR("Turkey", 792, RegionEnum.WESTERN_ASIA, false),
    TM("Turkmenistan", 795, RegionEnum.CENTRAL_ASIA, false),
    TC("Turks and Caicos Islands", 796, RegionEnum.CARIBBEAN, false),
    TV("Tuvalu", 798, RegionEnum.POLYNESIA, false),
    UG("Uganda", 800, RegionEnum.EASTERN_AFRICA, false),
    UA("Ukraine", 804, RegionEnum.EASTERN_EUROPE, false),
    AE("United Arab Emirates", 784, RegionEnum.WESTERN_ASIA, false),
    GB("United Kingdom", 826, RegionEnum.NORTHERN_EUROPE, false),
    UY("Uruguay", 858, RegionEnum.SOUTH_AMERICA, false),
    UZ("Uzbekistan", 860, RegionEnum.CENTRAL_ASIA, false),
    VU("Vanuatu", 548, RegionEnum.MELANESIA, false),
    VE("Venezuela, Bolivarian Republic of", 862, RegionEnum.SOUTH_AMERICA, false),
    VN("Viet Nam", 704, RegionEnum.SOUTH_EASTERN_ASIA, false),
    VG("Virgin Islands, British", 92, RegionEnum.CARIBBEAN, false),
    VI("Virgin Islands, U.S.", 850, RegionEnum.CARIBBEAN, false),
    WF("Wallis and Futuna", 876, RegionEnum.POLYNESIA, false),
    EH("Western Sahara", 732, RegionEnum.NORTHERN_AFRICA, false),
    YE("Yemen", 887, RegionEnum.WESTERN_ASIA, false),
    ZM("Zambia", 894, RegionEnum.EASTERN_AFRICA, false),
    ZW("Zimbabwe", 716, RegionEnum.EASTERN_AFRICA, false);

    /**
     * Regions nest to different depths, so code that walks parents must loop until it reaches null
     * rather than assume a fixed number of levels. For example, EASTERN_AFRICA gives AFRICA and
     * then null, which is two levels. SOUTH_AMERICA gives LATIN_AMERICA_AND_THE_CARIBBEAN, then
     * AMERICAS, then null, which is three levels.
     */
    public static enum RegionEnum {
        /**
         * The top-level regions pass null as parent and are declared first. Java rejects an enum
         * constant argument that names a constant declared further down as an illegal forward
         * reference, so every parent must appear above its children.
         */
        AFRICA("Africa", 2, null),
        AMERICAS("Americas", 19, null),
        ASIA("Asia", 142, null),
        EUROPE("Europe", 150, null),
        OCEANIA("Oceania", 9, null),

        /**
         * The group ending at POLYNESIA is the second level. Each of these regions names one of
         * the five top-level regions as its parent.
         */
        EASTERN_AFRICA("Eastern Africa", 14, AFRICA),
        MIDDLE_AFRICA("Middle Africa", 17, AFRICA),
        NORTHERN_AFRICA("Northern Africa", 15, AFRICA),
        SOUTHERN_AFRICA("Southern Africa", 18, AFRICA),
        WESTERN_AFRICA("Western Africa", 11, AFRICA),

        AUSTRALIA_AND_NEW_ZEALAND("Australia and New Zealand", 53, OCEANIA),
        MELANESIA("Melanesia", 54, OCEANIA),
        MICRONESIA("Micronesia", 57, OCEANIA),
        POLYNESIA("Polynesia", 61, OCEANIA),

        /**
         * This region is both a child of AMERICAS and the parent of CARIBBEAN, CENTRAL_AMERICA and
         * SOUTH_AMERICA. No country references it directly. It has to stay above those three
         * constants for the same forward-reference reason that applies to the top-level regions.
         */
        LATIN_AMERICA_AND_THE_CARIBBEAN("Latin America and the Caribbean", 419, AMERICAS),
        NORTHERN_AMERICA("Northern America", 21, AMERICAS),

        CENTRAL_ASIA("Central Asia", 143, ASIA),
        EASTERN_ASIA("Eastern Asia", 30, ASIA),
        SOUTH_EASTERN_ASIA("South-Eastern Asia", 35, ASIA),
        SOUTHERN_ASIA("Southern Asia", 34, ASIA),
        WESTERN_ASIA("Western Asia", 145, ASIA),

        EASTERN_EUROPE("Eastern Europe", 151, EUROPE),
        NORTHERN_EUROPE("Northern Europe", 154, EUROPE),
        SOUTHERN_EUROPE("Southern Europe", 39, EUROPE),
        WESTERN_EUROPE("Western Europe", 155, EUROPE),

        /**
         * These three are the only third-level regions, so countries placed in them sit in the
         * deepest chains of the tree.
         */
        CARIBBEAN("Caribbean", 29, LATIN_AMERICA_AND_THE_CARIBBEAN),
        CENTRAL_AMERICA("Central America", 13, LATIN_AMERICA_AND_THE_CARIBBEAN),
        SOUTH_AMERICA("South America", 5, LATIN_AMERICA_AND_THE_CARIBBEAN);

        /**
         * The constructor takes this code as its second argument, after the description. Swapping
         * the order of the first two arguments would not compile, because one is a String and the
         * other an int.
         */
        public final int code;
        /**
         * Never blank once construction succeeds, because the constructor asserts that it has
         * text.
         */
        public final String desc;
        /**
         * The parent is null only for the five regions declared with null, which are AFRICA,
         * AMERICAS, ASIA, EUROPE and OCEANIA. Every other region points at a constant declared
         * above it.
         */
        public final RegionEnum parent;

        /**
         * Runs once per constant while RegionEnum is initialized. A failed assertion here throws
         * IllegalArgumentException, which surfaces as an initialization error, and the region type
         * cannot be used afterwards.
         */
        private RegionEnum(final String desc, final int code, final RegionEnum parent) {
            // Spring's hasText rejects null, empty and whitespace-only strings. It does not check
            // that descriptions are unique.
            Assert.hasText(desc);
            this.desc = desc;
            this.code = code;
            this.parent = parent;
        }

        /**
         * Each getter returns the same value as its public final field. This gives bean-style
         * accessors without letting either path change the value.
         */
        public int getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

        /**
         * Returns null for a top-level region, so callers need a null check before reading the
         * parent's fields.
         */
        public RegionEnum getParent() {
            return parent;
        }

    }

    /**
     * The fields are public and final. They can be read directly or through the matching getters,
     * and neither path can reassign them.
     */
    public final String desc;
    /**
     * This value is exposed for callers but plays no part in toDB or fromDB, which work only with
     * the constant name.
     */
    public final int numericCode;
    /**
     * Each country's region is a RegionEnum constant. Initializing CountryEnum therefore
     * initializes RegionEnum first, and because RegionEnum never refers back to CountryEnum, the
     * two cannot block each other during class loading.
     */
    public final RegionEnum region;
    /**
     * The flag is passed as the constructor's fourth argument. It is true only for US and CA.
     */
    public final boolean stateSelectionSupported;

    /**
     * Runs once per constant while CountryEnum is initialized. The assertions below throw
     * IllegalArgumentException on bad input, which stops the whole enum from loading.
     */
    private CountryEnum(final String desc, final int numericCode, final RegionEnum region, final boolean stateSupported) {
        // Rejects a null, empty or whitespace-only description, the same check RegionEnum applies
        // to its own descriptions.
        Assert.hasText(desc);
        // Unlike RegionEnum.parent, the region here may not be null. Once construction succeeds,
        // getRegion() never returns null, and callers can start a parent walk from it without
        // checking.
        Assert.notNull(region);
        this.desc = desc;
        this.numericCode = numericCode;
        this.region = region;
        this.stateSelectionSupported = stateSupported;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Returns the upper-case constant name exactly as declared, for example "US", which lets
     * bean-style code read the name as a property. It differs from toDB, which returns the same
     * letters in lower case.
     */
    public String getName() {
        return name();
    }

    public int getNumericCode() {
        return numericCode;
    }

    /**
     * The returned region is never null, and it is one of the regions that no other region names
     * as its parent. Calling getParent() on it leads up to a top-level region.
     */
    public RegionEnum getRegion() {
        return region;
    }

    /**
     * Reports whether state selection is offered for this country. The flag is fixed per constant
     * when the enum is declared.
     */
    public boolean isStateSelectionSupported() {
        return stateSelectionSupported;
    }

    /**
     * Converts the constant name to lower case, so GB is stored as "gb" and CI as "ci". The return
     * type is Object, but the value is always a String built from the constant name.
     */
    public Object toDB() {
        return name().toLowerCase();
    }
    /**
     * Passes the stored code unchanged to EnumHelper.fromDBUpperCase together with this enum's
     * class. How case is matched, and what happens with a null, empty or unknown code, is decided
     * entirely by that helper and not by this method.
     */
    public static CountryEnum fromDB(final String countryCode) {
        return EnumHelper.fromDBUpperCase(CountryEnum.class, countryCode);
    }
}
