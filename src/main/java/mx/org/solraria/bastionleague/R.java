package mx.org.solraria.bastionleague;

public final class R {
    private R() {}

    public static final class drawable {
        public static int rune_admin = 2130771968;
        public static int rune_arrow = 2130771969;
        public static int rune_back = 2130771970;
        public static int rune_builder = 2130771971;
        public static int rune_calendar = 2130771972;
        public static int rune_catalog = 2130771973;
        public static int rune_chat = 2130771974;
        public static int rune_collection = 2130771975;
        public static int rune_crystal = 2130771976;
        public static int rune_decks = 2130771977;
        public static int rune_deckview = 2130771978;
        public static int rune_duel = 2130771979;
        public static int rune_event = 2130771980;
        public static int rune_flame = 2130771981;
        public static int rune_help = 2130771982;
        public static int rune_home = 2130771983;
        public static int rune_market = 2130771984;
        public static int rune_matches = 2130771985;
        public static int rune_moon = 2130771986;
        public static int rune_more = 2130771987;
        public static int rune_notices = 2130771988;
        public static int rune_players = 2130771989;
        public static int rune_poro = 2130771990;
        public static int rune_porocrown = 2130771991;
        public static int rune_profile = 2130771992;
        public static int rune_ranking = 2130771993;
        public static int rune_sales = 2130771994;
        public static int rune_shield = 2130771995;
        public static int rune_spark = 2130771996;
        public static int rune_star = 2130771997;
        public static int rune_tower = 2130771998;
        public static int rune_wallet = 2130771999;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130837504;

        private mipmap() {}
    }

    public static final class style {
        public static int LeagueTheme = 2130903040;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2130968576;

        private xml() {}
    }
}
