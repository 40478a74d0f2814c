package ru.jalrevia.warehouse;

public final class R {

	private R() {
	}

	public static final class color {
		public static int launcher_background = 2130968591;

		private color() {
		}
	}

	public static final class drawable {
		public static int ic_launcher_foreground = 2131099675;
		public static int warehouse_icon = 2131099689;
		public static int warehouse_mark_animated = 2131099690;
		public static int warehouse_mark_static = 2131099691;

		private drawable() {
		}
	}

	public static final class mipmap {
		public static int ic_launcher = 2131361792;

		private mipmap() {
		}
	}

	public static final class style {
		public static int Theme_Warehouse = 2131492873;

		private style() {
		}
	}

	public static final class xml {
		public static int file_paths = 2131623936;
		public static int network_security_config = 2131623937;

		private xml() {
		}
	}
}
