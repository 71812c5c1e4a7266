package com.brasavo.framework.db.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.brasavo.framework.FrameworkContextUtil;
import com.brasavo.framework.SymmetricCrypto;
import com.brasavo.framework.TestContexts;
import com.brasavo.framework.dao.Car;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.DbTableTrigger;
import com.brasavo.framework.dao.DbTableTriggerManager;
import com.brasavo.framework.dao.DefaultCommonDaoService;
import com.brasavo.framework.dao.H2Dao;
import com.brasavo.framework.dao.KeyValue;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.http.HttpUtil;
import com.brasavo.framework.transfer.DataFrame;
import com.brasavo.framework.transfer.DataProtocol;
import com.brasavo.framework.transfer.TransferCrypto;

public class DataSyncTest {

	static final String CAR = "CREATE TABLE t_car (id BIGINT PRIMARY KEY, plate VARCHAR(16), spaces INT)";
	static final String LOG = "CREATE TABLE sync_log (id BIGINT NOT NULL PRIMARY KEY, table_name VARCHAR(64) NOT NULL,"
			+ " pk_value VARCHAR(64) NOT NULL, op_type VARCHAR(8) NOT NULL, op_time DATETIME NOT NULL)";
	static final String STATUS = "CREATE TABLE sync_table_log (table_name VARCHAR(64) NOT NULL PRIMARY KEY,"
			+ " latest_sync_log_id BIGINT, latest_sync_log_time DATETIME)";
	static final TransferCrypto CRYPTO = new SymmetricCrypto(new SecretKeySpec("sync-aes-key-16b".getBytes(), "AES"));

	private static int databases;
	private final ExecutorService work = Executors.newSingleThreadExecutor();
	private DefaultCommonDaoService server;
	private DefaultCommonDaoService client;
	private Server jetty;
	private String url;
	private DbTableTrigger logWriter;

	/** A trigger that writes one sync_log row for each change of t_car on the server. */
	class LogWriter implements DbTableTrigger {
		public void onUpdate(int op, String tablename, Object po, int count) {
			CommonParam p = (CommonParam) po;
			Object pk = null;
			for (KeyValue<String, Object> kv : op == OP_INSERT ? p.getInsertList() : p.getConditions()) {
				if (kv.getKey().startsWith("id")) {
					pk = kv.getValue();
				}
			}
			CommonParam log = new CommonParam("sync_log");
			log.addInsert("id", server.getSequece("seq_sync_log"));
			log.addInsert("table_name", tablename);
			log.addInsert("pk_value", String.valueOf(pk));
			log.addInsert("op_type", op == OP_DELETE ? "D" : op == OP_INSERT ? "I" : "U");
			log.addInsert("op_time", new Date());
			server.insert(log);
		}

		public String[] getInterestedTableNames() {
			return new String[] { "t_car" };
		}

		public int getInterestedOps() {
			return OP_INSERT | OP_UPDATE | OP_DELETE;
		}
	}

	/** The servlet's helper: keys, crypto, permission, tables. */
	class WebHelper implements DataSyncWebHelper {
		public String getSignKey(HttpServletRequest request) {
			return "sync-sign";
		}

		public TransferCrypto getCrypto(HttpServletRequest request) {
			return CRYPTO;
		}

		public boolean hasPermission(DataFrame protocol, HttpServletRequest request) {
			return !"guest".equals(((Map<?, ?>) protocol.getData()).get("user"));
		}

		public String getSyncLogTableName(DataFrame frame, HttpServletRequest request) {
			return "sync_log";
		}

		public CommonDaoService getCommonDaoService(DataFrame frame, HttpServletRequest request) {
			return server;
		}

		public String getSyncLogTableSeqName() {
			return "seq_sync_log";
		}
	}

	@Before
	public void start() throws Exception {
		int n = ++databases;
		server = H2Dao.create("sync_server" + n, true, CAR, LOG, "CREATE SEQUENCE seq_sync_log");
		server.addTableNamePoMapper(Car.class);
		client = H2Dao.create("sync_client" + n, false, CAR, STATUS);
		logWriter = new LogWriter();
		DbTableTriggerManager.getInstance().register(logWriter);
		FrameworkContextUtil.setFrameworkContext(TestContexts.frameworkContext(work));
		jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		jetty.addConnector(connector);
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.addServlet(new ServletHolder(new DataSyncServlet(new WebHelper())), "/sync");
		jetty.setHandler(ctx);
		jetty.start();
		url = "http://127.0.0.1:" + connector.getLocalPort() + "/sync";
	}

	@After
	public void stop() throws Exception {
		DbTableTriggerManager.getInstance().removeDbTableTrigger(logWriter);
		FrameworkContextUtil.setFrameworkContext(null);
		jetty.stop();
		work.shutdown();
	}

	/** Waits until the log writer has handled every change so far. */
	private void logsWritten() throws Exception {
		work.submit(new Runnable() {
			public void run() {
			}
		}).get(5, TimeUnit.SECONDS);
	}

	private void sync() throws Exception {
		DefaultDataSyncService service = new DefaultDataSyncService(client, new DataSyncHelper() {
			public String getSignKey() {
				return "sync-sign";
			}

			public TransferCrypto getCrypto() {
				return CRYPTO;
			}

			public ExecutorService getWorkThreadPool() {
				return work;
			}
		});
		List<DataSyncService.SyncTable> tables = new ArrayList<DataSyncService.SyncTable>();
		tables.add(new DataSyncService.SyncTable(Car.class));
		service.doSyncRemoteData(url, 2000, null, 1, tables, null, "sync_table_log");
	}

	private static List<String> rows(CommonDaoService dao) {
		List<String> rows = new ArrayList<String>();
		SearchParam all = new SearchParam("t_car");
		all.setOrder_by("id");
		for (Car c : dao.selectList(all, Car.class, null)) {
			rows.add(c.getId() + ":" + c.getPlate() + ":" + c.getSpaces());
		}
		return rows;
	}

	@Test
	public void fullThenIncrementalSync() throws Exception {
		server.insert(new Car(1, "A1", 3));
		server.insert(new Car(2, "B2", 4));
		server.insert(new Car(3, "C3", 5));
		logsWritten();
		client.insert(new Car(9, "stale", 0));
		sync();
		assertEquals(rows(server), rows(client));

		server.insert(new Car(4, "D4", 6));
		CommonParam update = new CommonParam("t_car");
		update.addUpdate("spaces", 7);
		update.addEQ("id", 2L);
		server.update(update);
		server.delete(new SearchParam("t_car").addEQ("id", 1L));
		logsWritten();
		client.insert(new Car(8, "kept", 0));
		sync();
		List<String> expected = rows(server);
		expected.add("8:kept:0");
		assertEquals(expected, rows(client));
		SearchParam newest = new SearchParam("sync_log");
		newest.setOrder_by("id DESC");
		assertEquals(server.selectList(newest, null).get(0).get("id"),
				client.selectOne(new SearchParam("sync_table_log")).get("latest_sync_log_id"));
	}

	private String post(String cmd, String signKey, String user, String table) throws IOException {
		DataProtocol p = new DataProtocol();
		p.setCmd(cmd);
		p.setMsgId("m1");
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("user", user);
		data.put("tableName", table);
		p.setData(data);
		return HttpUtil.doRequest(url, null, null, null, p.toSendString(signKey, CRYPTO), HttpUtil.createSimpleStringCallback(), 2000, 2000);
	}

	private void assertStatus(int status, String body) {
		try {
			HttpUtil.doRequest(url, null, null, null, body, HttpUtil.createSimpleStringCallback(), 2000, 2000);
			fail();
		} catch (IOException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("status " + status + " "));
		}
	}

	@Test
	public void requestErrors() throws Exception {
		assertStatus(400, "");
		DataProtocol p = new DataProtocol();
		p.setCmd("syncAllData");
		p.setMsgId("m1");
		p.setData(Collections.singletonMap("tableName", "t_car"));
		assertStatus(400, p.toSendString("another-key", CRYPTO));
		p.setData(Collections.singletonMap("user", "guest"));
		assertStatus(403, p.toSendString("sync-sign", CRYPTO));
		p.setCmd("dropAll");
		p.setData(Collections.singletonMap("user", "admin"));
		assertStatus(404, p.toSendString("sync-sign", CRYPTO));
		String reply = post("syncAllData", "sync-sign", "admin", "t_bus");
		assertTrue(reply, reply.startsWith("dd") && CRYPTO.decrypt(reply.substring(2)).startsWith("Table:t_bus PO Undefined!"));
	}

	@Test
	public void deleteSyncLogJobKeepsTheNewestRows() throws Exception {
		for (int i = 1; i <= 6; i++) {
			server.insert(new Car(i, "P" + i, i));
		}
		logsWritten();
		DeleteSyncLogJob job = new DeleteSyncLogJob(2, "sync_log", server);
		job.run();
		logsWritten();
		SearchParam left = new SearchParam("sync_log");
		left.setOrder_by("id");
		List<Map<String, Object>> rows = server.selectList(left, null);
		assertEquals(2, rows.size());
		assertEquals("5", rows.get(0).get("pk_value"));
		assertEquals("6", rows.get(1).get("pk_value"));
	}

}
