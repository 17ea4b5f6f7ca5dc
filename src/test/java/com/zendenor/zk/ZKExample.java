/*
 * Writes args[2] to the node fileName under the parent path args[0] and reads it back with a
 * reload callback. Each later value is written in turn, and main waits until the callback has
 * reported that change. It then prints a read without a watcher and the list of children, deletes
 * the path and closes the client.
 */
package com.zendenor.zk;

import java.util.concurrent.Semaphore;

// Example: args are a parent path, a file name and two or more values, written and watched in turn.
public class ZKExample {

	public static void main(String[] args) throws Exception {
		ZKClientUtil zkUtil = new ZKClientUtil("zk_solr.properties");
		// Starts with no permits, so each acquire waits for exactly one reload release.
		final Semaphore reloaded = new Semaphore(0);
		String path = args[0];
		String fileName = args[1];
		zkUtil.setData(path, fileName, args[2].getBytes());
		byte[] data = zkUtil.getData(path, fileName, new ILoadFromZK() {
			@Override
			public void reload(byte[] data, String path, String fileName) {
				System.out.println("reload " + path + " " + fileName + ": " + new String(data));
				reloaded.release();
			}
		});
		System.out.println("getData: " + new String(data));
		for (int i = 3; i < args.length; i++) {
			zkUtil.setData(path, fileName, args[i].getBytes());
			// Blocks with no timeout if a write never triggers a reload.
			reloaded.acquire();
		}
		System.out.println("getDataNoWatcher: " + new String(zkUtil.getDataNoWatcher(path, fileName)));
		System.out.println("getChildrenList: " + zkUtil.getChildrenList(path, null));
		zkUtil.deleteData(path);
		zkUtil.closeSolrZkClient();
	}
}
