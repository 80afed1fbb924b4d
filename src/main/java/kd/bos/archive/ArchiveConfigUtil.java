package kd.bos.archive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import kd.bos.archive.entity.ArchiveIndexConfigEntity;
import kd.bos.archive.repository.ArchiveIndexConfigRepository;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ArchiveIndexConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;
import kd.bos.db.archive.config.MainArchiveConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMConfiguration;

/**
 * Turns an entity and its archive route into the host's archive configs, one per table of the entity: the main
 * table, every entry table (joined by its parent's pk column), every multi-language table {@code <table>_l} and
 * every table-group side table {@code <table>_<group>}. Multi-language and side tables carry their owner's key: their
 * primary key is the join column, so they are moved with the same batch of keys as their parent (a multi-language row
 * itself is identified by fpkid). The logic table is the table plus the logic suffix of the archive route
 * ("arc1$aa" gives "t_bill$aa"); a route without suffix keeps the table name.
 */
public final class ArchiveConfigUtil {

	private static final Log log = LogFactory.getLog(ArchiveConfigUtil.class);

	private ArchiveConfigUtil() {
	}

	/**
	 * The configs of the entity, the main config first and parents before children; null when the entity has no
	 * metadata.
	 *
	 * @param dt the entity's type, or null to look it up
	 */
	public static List<ArchiveConfig> toArchiveConfigs(String entityNumber, String archiveRoute, IDataEntityType dt) {
		// With no type given, it is looked up; a lookup that throws is logged and gives null, the
		// same as an entity without metadata.
		if (dt == null) {
			try {
				dt = ORMConfiguration.innerGetDataEntityType(entityNumber, null);
			} catch (RuntimeException e) {
				log.error("archive config: no metadata for entity " + entityNumber, e);
				return null;
			}
			if (dt == null) {
				return null;
			}
		}
		String suffix = getLogicSuffix(archiveRoute);
		List<ArchiveConfig> configs = new ArrayList<>();
		String table = dt.getAlias();
		String pk = dt.getPrimaryKey().getAlias();
		// The main config is added before anything else, so it stays at index 0 and every later
		// config comes after its parent.
		MainArchiveConfig main = new MainArchiveConfig(entityNumber, table, pk, logicTable(table, suffix), archiveRoute);
		configs.add(main);
		addChildren(entityNumber, archiveRoute, suffix, dt, main, configs);
		return configs;
	}

	/**
	 * Walks the type depth first, appending in this order: multi-language tables as they are met,
	 * then side tables, then each entry followed by its own subtree. An owner is therefore always
	 * listed before its children.
	 */
	private static void addChildren(String entityNumber, String archiveRoute, String suffix, IDataEntityType dt, ArchiveConfig owner,
			List<ArchiveConfig> configs) {
		String table = owner.getTable();
		String pk = owner.getPrimaryKey();
		// Several properties in one group give a single side table, in order of first appearance;
		// names are trimmed, so " g1" and "g1" merge.
		Set<String> groups = new LinkedHashSet<>();
		List<ICollectionProperty> entries = new ArrayList<>();
		for (IDataEntityProperty dp : dt.getProperties()) {
			// This check has to come before the ICollectionProperty branch, because a locale
			// property is read as a collection property here and would otherwise become an entry.
			if (dp instanceof DynamicLocaleProperty) {
				String langTable = ((ICollectionProperty) dp).getItemType().getAlias();
				// The rows of <table>_l hold their owner's pk in a column of the same name (fid of the header).
				configs.add(new ChildrenArchiveConfig(entityNumber, langTable, pk, logicTable(langTable, suffix), archiveRoute, owner, pk, true));
			} else if (dp instanceof ICollectionProperty) {
				entries.add((ICollectionProperty) dp);
			} else if (dp.getTableGroup() != null && !dp.getTableGroup().trim().isEmpty()) {
				groups.add(dp.getTableGroup().trim());
			}
		}
		for (String group : groups) {
			// Example: table "t_bill" and group "g1" give "t_bill_g1", with logic table
			// "t_bill_g1$aa" on route "arc1$aa".
			String groupTable = table + '_' + group;
			// Primary key and join column are both the owner's pk, so isSideTable treats this
			// config as a side table.
			configs.add(new ChildrenArchiveConfig(entityNumber, groupTable, pk, logicTable(groupTable, suffix), archiveRoute, owner, pk, false));
		}
		for (ICollectionProperty entry : entries) {
			IDataEntityType itemType = entry.getItemType();
			String entryTable = itemType.getAlias();
			// An entry row holds its owner's pk in a column of the same name (the header's fid, an entry's fentryid).
			ChildrenArchiveConfig entryConfig = new ChildrenArchiveConfig(entityNumber, entryTable, itemType.getPrimaryKey().getAlias(),
					logicTable(entryTable, suffix), archiveRoute, owner, pk, false);
			configs.add(entryConfig);
			// Sub-entries are joined by this entry's pk, because the entry config is now their
			// owner.
			addChildren(entityNumber, archiveRoute, suffix, itemType, entryConfig, configs);
		}
	}

	/** "$aa" of "arc1$aa"; "" when the route has no logic suffix. */
	public static String getLogicSuffix(String archiveRoute) {
		// A null route gives no suffix, so each logic table equals its table.
		if (archiveRoute == null) {
			return "";
		}
		// Only the first '$' counts: "arc1$aa$b" gives "$aa$b".
		int at = archiveRoute.indexOf('$');
		return at < 0 ? "" : archiveRoute.substring(at);
	}

	private static String logicTable(String table, String suffix) {
		return table + suffix;
	}

	/**
	 * The index config of the entity (its index columns), or null when the entity has none.
	 */
	public static ArchiveIndexConfig toArchiveIndexConfig(String entityNumber) {
		ArchiveIndexConfigEntity entity = ArchiveIndexConfigRepository.get().loadIndexConfig(entityNumber);
		if (entity == null) {
			return null;
		}
		List<String> fields = new ArrayList<>();
		String indicesfields = entity.getIndicesfields();
		// A stored column list wins over the properties: " a, ,b" gives [a, b]. When neither is
		// set the config has an empty list, not null.
		if (indicesfields != null && !indicesfields.trim().isEmpty()) {
			fields = Arrays.stream(indicesfields.split(",")).map(String::trim).filter(f -> !f.isEmpty()).collect(Collectors.toList());
		} else if (entity.getIndicesProperties() != null && entity.getIndicesProperties().length > 0) {
			// Without stored columns the columns of the indexed properties are used.
			IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityNumber, null);
			for (String property : entity.getIndicesProperties()) {
				// Properties missing from the metadata are skipped.
				IDataEntityProperty dp = dt.getProperties().get(property);
				if (dp != null) {
					fields.add(dp.getAlias());
				}
			}
		}
		return new ArchiveIndexConfig(entityNumber, fields);
	}

	/**
	 * Groups the configs under key configs: a config with a key of its own (main, entry) is a key and comes first in
	 * its own group; a multi-language or side table joins the group of its parent's key.
	 */
	public static Multimap<ArchiveConfig, ArchiveConfig> groupConfigs(List<ArchiveConfig> configs) {
		// Two passes put every key in as the first value of its own list before any side table is
		// appended, whatever the input order. ArrayListMultimap keeps insertion order per key.
		Multimap<ArchiveConfig, ArchiveConfig> multimap = ArrayListMultimap.create();
		for (ArchiveConfig config : configs) {
			if (!isSideTable(config)) {
				multimap.put(config, config);
			}
		}
		for (ArchiveConfig config : configs) {
			if (isSideTable(config)) {
				multimap.put(keyOf(config), config);
			}
		}
		return multimap;
	}

	/**
	 * The key configs, the main config first, then by depth (parents before children), then by table.
	 */
	public static TreeSet<ArchiveConfig> sortConfigKey(Multimap<ArchiveConfig, ArchiveConfig> multimap) {
		// Configs that tie on depth, on table (ignoring case) and on name collapse into one entry
		// of the set. String.valueOf turns a null name into "null" instead of throwing.
		TreeSet<ArchiveConfig> set = new TreeSet<>(Comparator.<ArchiveConfig>comparingInt(ArchiveConfigUtil::depth)
				.thenComparing(ArchiveConfig::getTable, String.CASE_INSENSITIVE_ORDER)
				.thenComparing(c -> String.valueOf(c.getName())));
		set.addAll(multimap.keySet());
		return set;
	}

	/**
	 * Lower-cased table of every grouped config to its key config.
	 */
	public static Map<String, ArchiveConfig> reverseKeyConfigs(Multimap<ArchiveConfig, ArchiveConfig> multimap) {
		// Keys are lower-cased with Locale.ENGLISH so the result does not depend on the default
		// locale. A key config maps to itself; if a table appears twice, the later entry wins.
		Map<String, ArchiveConfig> map = new HashMap<>();
		for (Map.Entry<ArchiveConfig, ArchiveConfig> e : multimap.entries()) {
			map.put(e.getValue().getTable().toLowerCase(Locale.ENGLISH), e.getKey());
		}
		return map;
	}

	private static ArchiveConfig keyOf(ArchiveConfig config) {
		ArchiveConfig c = config;
		// Ends at the first config that is not a side table. A main config never is one.
		while (isSideTable(c)) {
			c = ((ChildrenArchiveConfig) c).getParent();
		}
		return c;
	}

	private static int depth(ArchiveConfig config) {
		int d = 0;
		ArchiveConfig c = config;
		// Counts parent links: main 0, entry 1, sub-entry 2.
		while (c instanceof ChildrenArchiveConfig && ((ChildrenArchiveConfig) c).getParent() != null) {
			c = ((ChildrenArchiveConfig) c).getParent();
			d++;
		}
		return d;
	}

	/** A multi-language or side table: rows keyed by the owner's key. */
	private static boolean isSideTable(ArchiveConfig config) {
		if (!(config instanceof ChildrenArchiveConfig) || ((ChildrenArchiveConfig) config).getParent() == null) {
			return false;
		}
		ChildrenArchiveConfig c = (ChildrenArchiveConfig) config;
		// An entry has its own pk as primary key and its owner's pk as join column, so it fails
		// this test.
		return c.isLangTableConfig() || (c.getJoinField() != null && c.getJoinField().equalsIgnoreCase(c.getPrimaryKey()));
	}

	/** The main (header) table, keyed by fid. */
	public static boolean isTcTableDBConfig(ArchiveConfig config) {
		return config instanceof MainArchiveConfig;
	}

	/** An entry table, keyed by its entry id. */
	public static boolean isWbTableDBConfig(ArchiveConfig config) {
		// Link tables are children with their own key, yet they are kept out of the entry tables.
		return config instanceof ChildrenArchiveConfig && !isSideTable(config) && !isLkTableDBConfig(config);
	}

	/** A multi-language or table-group side table. */
	public static boolean isLangOrGroupTableDBConfig(ArchiveConfig config) {
		return isSideTable(config);
	}

	/** A link table ({@code <table>_lk}) of a parent table. */
	public static boolean isLkTableDBConfig(ArchiveConfig config) {
		// The match ignores case, so "T_BILL_LK" counts.
		return config instanceof ChildrenArchiveConfig && config.getTable() != null
				&& config.getTable().toLowerCase(Locale.ENGLISH).endsWith("_lk");
	}
}
