/*
 * Wraps one lazily created SolrZkClient whose host and timeouts come from a classpath properties
 * file read in the constructor. Every operation goes through getSolrZkClient, so the first call
 * opens the connection and later calls reuse it. Nodes are addressed as path + "/" + fileName.
 * Reads can register a watcher that re-reads the node on each change and passes the bytes to an
 * ILoadFromZK callback.
 */
package com.zendenor.zk;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.apache.solr.common.SolrException;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.cloud.ZooKeeperException;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;

public class ZKClientUtil {

	private Properties p =null;

	public static void main(String[] args) {

		ZKClientUtil zkUtil  = new ZKClientUtil("zk_solr.properties");
		System.out.println(zkUtil);
	}


	/**
	 * Missing keys leave the fields null, and getSolrZkClient later replaces null timeouts with
	 * the defaults; an IOException while loading is only printed.
	 */
	public ZKClientUtil(String propertiesName){
		p = new Properties();
		InputStream  is = this.getClass().getClassLoader().getResourceAsStream(propertiesName);
		try (is) {
			p.load(is);
			zkHost = p.getProperty("zk_host");
			zkClientTimeout  = p.getProperty("zk_client_timeout");
			zkClientConnectTimeout = p.getProperty("zk_connect_timeout");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private int DEFAULT_ZK_CLIENT_TIMEOUT = 20000;
	private int DEFAULT_ZK_CONN_CLIENT_TIMEOUT=30000;

	private String zkHost;
	private String zkClientTimeout;
	private String zkClientConnectTimeout;
	private boolean retryOnConnLoss=true;
	private SolrZkClient zkClient  = null;

	/**
	 * 获取SolrZkClient对象
	 * @return
	 */
	public SolrZkClient getSolrZkClient(){
		if(zkClient==null){
			// Values are milliseconds parsed from the property text, so "15000" gives 15000 and an
			// absent key falls back to 20000; a non-numeric value throws NumberFormatException.
			int _zkClientTimeout = (zkClientTimeout!=null) ? Integer.valueOf(zkClientTimeout) : DEFAULT_ZK_CLIENT_TIMEOUT;
			int _zkClientConnectTimeout = (zkClientConnectTimeout != null) ? Integer.valueOf(zkClientConnectTimeout) : DEFAULT_ZK_CONN_CLIENT_TIMEOUT;
			// Built only on the first call and then cached.
			zkClient = new SolrZkClient(zkHost, _zkClientTimeout, _zkClientConnectTimeout, null);
		}
		return zkClient;
	}


	/**
	 * 关闭zk资源
	 */
	public void closeSolrZkClient(){
		if(zkClient!=null){
			zkClient.close();
		}
	}
	/**
	 * 获取zk节点数据的时候添加监听
	 * @return
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public byte[] getData(String path,final String fileName,final ILoadFromZK loadFromZKImpl) throws KeeperException, InterruptedException{

		// The first read registers this anonymous watcher. ZooKeeper watches fire once, so process
		// re-reads with the same watcher to stay subscribed.
		return getSolrZkClient().getData(path+"/"+fileName, new Watcher() {
			@Override
			public void process(WatchedEvent event) {
				// None events report connection state rather than node changes, so they neither
				// reload nor re-register.
				if (Watcher.Event.EventType.None.equals(event.getType())) {
					return;
				}
				try {
					byte[] data = getSolrZkClient().getData(path+"/"+fileName, this, new Stat(), retryOnConnLoss);
					if(loadFromZKImpl!=null) {
						loadFromZKImpl.reload(data, path, fileName);
					}
				} catch (KeeperException e) {
					// We can safely ignore session expired and connection loss
					if (e.code() != KeeperException.Code.SESSIONEXPIRED && e.code() != KeeperException.Code.CONNECTIONLOSS) {
						// Other keeper errors are rethrown wrapped as a Solr server error.
						throw new ZooKeeperException(SolrException.ErrorCode.SERVER_ERROR, "", e);
					}
				} catch (InterruptedException e) {
					// Restore the interrupted status
					Thread.currentThread().interrupt();
				}
			}
		}, new Stat(), retryOnConnLoss);
	}

	/**
	 * 获取zk节点数据
	 * @return
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public byte[] getDataNoWatcher(String path,final String fileName) throws KeeperException, InterruptedException{
		// Reads the same node address as getData but sets no watcher, so later changes are not
		// reported.
		return getSolrZkClient().getData(path+"/"+fileName, null, new Stat(), retryOnConnLoss);
	}


	/**
	 * 创建zk节点
	 * @throws KeeperException
	 * @throws InterruptedException
	 */
	public void setData(String path,final String fileName,byte[] data) throws KeeperException, InterruptedException{
		String  f = path+"/"+fileName;
		// Creating the node first lets setData succeed on a node that did not yet exist; an
		// existing node is simply overwritten.
		if(!getSolrZkClient().exists(f, retryOnConnLoss)){
			getSolrZkClient().makePath(f, retryOnConnLoss);
		}
		getSolrZkClient().setData(f, data, retryOnConnLoss);
	}

	/**
	 * 删除所有节点
	 * @param path
	 */
	public void deleteData(String path) throws Exception{
		// Deletes depth first, removing children before their parent, because ZooKeeper will not
		// delete a node that still has children.
		if(getSolrZkClient().exists(path,retryOnConnLoss)){
			List<String> childrens = getSolrZkClient().getChildren(path, null, retryOnConnLoss);
			if(childrens!=null&& childrens.size()>0){
				for (String child : childrens) {
					deleteData(path+"/"+child);
				}
			}
			// Version -1 deletes the node whatever its current version is.
			getSolrZkClient().delete(path, -1, retryOnConnLoss);
		}else{
			throw new Exception("path is not exists!! input path is "+path);
		}
	}

	/**
	 * 获取某个父节点下的所有子节点
	 * @param path
	 */
	public List<String> getChildrenList(String path,Watcher watcher) throws KeeperException, InterruptedException{
		// The caller's watcher, which may be null, is passed straight through to the child
		// listing.
		return  getSolrZkClient().getChildren(path, watcher, retryOnConnLoss);
	}
}
