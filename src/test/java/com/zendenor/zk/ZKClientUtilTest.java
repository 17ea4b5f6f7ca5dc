/*
 * Tests ZKClientUtil end to end against a ZooKeeper server that runs inside the test JVM and is
 * shared by every test in the class. The server and one shared client are started once before any
 * test and closed once after all of them. Each test works under its own top-level path (/set,
 * /watch, /list, /del), so the tests do not depend on the order in which they run.
 */
package com.zendenor.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs against a real ZooKeeper server started in-process on 127.0.0.1:21811 (zk_test.properties,
// which leaves the timeouts to their defaults).
public class ZKClientUtilTest {

	private static ServerCnxnFactory factory;
	private static ZKClientUtil zkUtil;

	@BeforeClass
	public static void startServer() throws Exception {
		File dir = Files.createTempDirectory("zk").toFile();
		// The second argument caps the number of client connections at 100.
		factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 21811), 100);
		// The same temp directory holds both snapshots and transaction logs; 2000 ms is the server
		// tick time.
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
		// The client is built only after startup, so it connects to a server that is already
		// listening.
		zkUtil = new ZKClientUtil("zk_test.properties");
	}

	@AfterClass
	public static void stopServer() {
		// The client is closed before the server shuts down, so it is not left trying to reach a
		// server that is gone.
		zkUtil.closeSolrZkClient();
		factory.shutdown();
	}

	@Test
	public void mainLoadsShippedProperties() {
		// Passes as long as main finishes without throwing.
		ZKClientUtil.main(new String[0]);
	}

	@Test
	public void setDataCreatesParentsAndOverwrites() throws Exception {
		zkUtil.setData("/set/a", "f", "one".getBytes());
		zkUtil.setData("/set/a", "f", "two".getBytes());
		assertEquals("two", new String(zkUtil.getDataNoWatcher("/set/a", "f")));
	}

	@Test
	public void getDataReloadsEachChange() throws Exception {
		BlockingQueue<String> reloads = new LinkedBlockingQueue<>();
		zkUtil.setData("/watch", "f", "v0".getBytes());
		byte[] data = zkUtil.getData("/watch", "f", (newData, path, fileName) -> reloads.add(path + "/" + fileName + "=" + new String(newData)));
		assertEquals("v0", new String(data));
		for (String v : new String[] {"v1", "v2"}) {
			zkUtil.setData("/watch", "f", v.getBytes());
			// The 10-second poll returns null on timeout, which fails the assert instead of
			// hanging the test. The second value checks that the watch fires again after the first
			// reload.
			assertEquals("/watch/f=" + v, reloads.poll(10, TimeUnit.SECONDS));
		}
	}

	@Test
	public void getChildrenListNamesChildren() throws Exception {
		zkUtil.setData("/list", "a", new byte[0]);
		zkUtil.setData("/list", "b", new byte[0]);
		List<String> children = zkUtil.getChildrenList("/list", null);
		// Sorted because ZooKeeper does not promise any order for child names.
		Collections.sort(children);
		assertEquals(Arrays.asList("a", "b"), children);
	}

	@Test
	public void deleteDataRemovesTreeThenRejectsMissingPath() throws Exception {
		zkUtil.setData("/del/a", "f", new byte[0]);
		zkUtil.deleteData("/del");
		try {
			// The second delete targets a path that is already gone, and the test expects this
			// exact error message.
			zkUtil.deleteData("/del");
			fail();
		} catch (Exception e) {
			assertEquals("path is not exists!! input path is /del", e.getMessage());
		}
	}

	@Test
	public void closeSolrZkClientClosesClient() {
		// A separate instance is used so that closing it leaves the shared zkUtil open for the
		// other tests.
		ZKClientUtil other = new ZKClientUtil("zk_test.properties");
		SolrZkClient client = other.getSolrZkClient();
		other.closeSolrZkClient();
		assertTrue(client.isClosed());
	}
}
