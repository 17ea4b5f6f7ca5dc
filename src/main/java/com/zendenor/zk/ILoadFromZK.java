/*
 * Callback that receives a ZooKeeper node's bytes, its parent path and its name.
 */
package com.zendenor.zk;

//负责载入ZooKeeper上数据的时候进行回调加载
public interface ILoadFromZK {
	void reload(byte[] data, String path, String fileName);
}
