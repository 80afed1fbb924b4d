/*
 * Reads the archive route list from the MC configuration to tell whether a key names a physical
 * archive database, or whether any exists at all. It also asks the archive entity repository
 * whether a route key already holds archived data. In both MC checks, an archive entry whose key
 * equals its own route key is ignored.
 */
package kd.bos.archive.api.util;

import java.util.Collections;
import java.util.List;

import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.db.archive.ArchiveInfo;
import kd.bos.db.archive.MCArchive;
import kd.bos.db.archive.RouteInfo;

/**
 * 归档库路由相关判断
 */
public final class ArchiveDatabaseUtils {

	private ArchiveDatabaseUtils() {
	}

	/** databaseKey 是否为MC中配置的物理归档库（排除与业务路由同名的库） */
	public static boolean isArchiveRoute(String databaseKey) {
		if (databaseKey == null) {
			return false;
		}
		for (RouteInfo routeInfo : MCArchive.get()) {
			if (!routeInfo.hasArchiveRoute()) {
				continue;
			}
			for (ArchiveInfo archiveInfo : routeInfo.getArchiveInfo()) {
				if (databaseKey.equalsIgnoreCase(archiveInfo.getKey())
						&& !routeInfo.getRouteKey().equalsIgnoreCase(archiveInfo.getKey())) {
					return true;
				}
			}
		}
		return false;
	}

	/** 归档库（含逻辑后缀的路由，如 arc1$aa）中是否已有归档数据 */
	public static boolean hasArchiveData(String archiveRouteKey) {
		return !ArchiveEntityRepository.get()
				.loadArchiveEntityList(" farchiveroute = ? ", Collections.singletonList(archiveRouteKey)).isEmpty();
	}

	/** MC中是否配置了归档库 */
	public static boolean existsDBArchiveRoute() {
		List<RouteInfo> routeInfos = MCArchive.get();
		for (RouteInfo routeInfo : routeInfos) {
			if (!routeInfo.hasArchiveRoute()) {
				continue;
			}
			for (ArchiveInfo archiveInfo : routeInfo.getArchiveInfo()) {
				if (!routeInfo.getRouteKey().equalsIgnoreCase(archiveInfo.getKey())) {
					return true;
				}
			}
		}
		return false;
	}
}
