/*
 * Runs DefaultCommonDaoService against H2 databases that H2Dao.create builds from the given DDL.
 * One test covers insert, update, select, paging, batch insert, raw SQL, a direct CommonDao mapper
 * call and a sequence. Another covers updateIfChanged, synDataByPrimeryKey and session-scoped
 * writes that are committed by hand. The last registers a table trigger and reads its events from
 * a queue, with the framework context set to a single-thread executor for the duration of that
 * test.
 */
package com.brasavo.framework.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.session.SqlSession;
import org.junit.Test;

import com.brasavo.framework.FrameworkContextUtil;
import com.brasavo.framework.TestContexts;

public class CommonDaoServiceTest {

	/** An application's mapper whose statement takes a plain value. */
	public interface CarMapper {
		@Delete("DELETE FROM t_car WHERE id = #{id}")
		int deleteById(long id);
	}

	static final String CAR_TABLE = "CREATE TABLE t_car (id BIGINT PRIMARY KEY, plate VARCHAR(16), spaces INT)";

	/**
	 * Selects the single row whose id equals the argument.
	 */
	private static SearchParam car(long id) {
		return new SearchParam("t_car").addEQ("id", id);
	}

	@Test
	public void crudPagingBatchSqlAndSequence() throws Exception {
		// another schema listed after the default one
		DefaultCommonDaoService dao = H2Dao.create("crud", CAR_TABLE, "CREATE SEQUENCE seq_car", "CREATE SCHEMA zz");
		assertEquals(1, dao.insert(new Car(1, "A1", 3)));
		assertEquals(1, dao.insert(new Car(2, "B2", 5), "t_car"));
		CommonParam insert = new CommonParam("t_car");
		insert.addInsert("id", 3L);
		// Only id and plate are set, so spaces is stored as null.
		insert.addInsert("plate", "C3");
		assertEquals(1, dao.insert(insert));

		assertEquals("B2", dao.selectOne(car(2), Car.class).getPlate());
		CommonParam update = new CommonParam("t_car");
		update.addUpdate("spaces", 9);
		update.addEQ("plate", "C3");
		assertEquals(1, dao.update(update));
		// selectOne without a class returns a column map, and spaces comes back as the Integer 9.
		assertEquals(9, dao.selectOne(car(3)).get("spaces"));

		Pagination page = new Pagination();
		page.setPageSize(2);
		page.setGotoPage(2);
		SearchParam all = new SearchParam("t_car");
		all.setOrder_by("id DESC");
		// Ids 3, 2, 1 ordered descending with two rows per page leave only id 1 on page 2.
		List<Car> second = dao.selectList(all, Car.class, page);
		assertEquals(1, second.size());
		assertEquals(Long.valueOf(1), second.get(0).getId());
		SearchParam bigger = new SearchParam("t_car").addGTE("spaces", 5);
		bigger.setWhereString(" AND plate <> 'X'");
		// Spaces of at least 5 match ids 2 (5) and 3 (9), and the appended clause keeps both, so
		// the count is 2.
		assertEquals(2, dao.selectCount(bigger));
		assertEquals(1, dao.delete(car(1)));

		List<Car> many = new ArrayList<Car>();
		for (int i = 0; i < 1203; i++) {
			// Ids 100 to 1302, with a null plate for even i, check that a batch handles null
			// columns; the count is 2 remaining rows plus 1203, which gives 1205.
			many.add(new Car(100 + i, i % 2 == 0 ? null : "P" + i, i));
		}
		assertEquals(1203, dao.insertBatch(many, "t_car"));
		assertEquals(1205, dao.selectCount(new SearchParam("t_car")));

		assertEquals(1, dao.insertBySql("INSERT INTO t_car (id, plate, spaces) VALUES (7, 'S7', 1)"));
		assertEquals(1, dao.updateBySql("UPDATE t_car SET spaces = 2 WHERE id = 7"));
		Pagination first = new Pagination();
		first.setPageSize(1);
		// Of the rows with id 7 or more, ordered by id, a page size of 1 keeps only id 7, whose
		// spaces was just set to 2.
		List<Map<String, Object>> rows = dao.selectListBySql("SELECT id, spaces FROM t_car WHERE id >= 7 ORDER BY id", first);
		assertEquals(1, rows.size());
		assertEquals(2, rows.get(0).get("spaces"));
		SqlSession session = dao.openSqlSession();
		try {
			Map<String, Object> sql = new HashMap<String, Object>();
			// Ids 7, 100 and 101 fall in this range, so the count is 3.
			sql.put("sql", "SELECT id FROM t_car WHERE id >= 7 AND id < 102");
			assertEquals(3, session.getMapper(CommonDao.class).selectCountBySql(sql));
		} finally {
			session.close();
		}
		assertEquals(1, dao.deleteBySql("DELETE FROM t_car WHERE id = 7"));

		// The sequence was created fresh for this database, so the first two values are 1 and 2.
		assertEquals(1, dao.getSequece("seq_car"));
		assertEquals(2, dao.getSequece("seq_car"));
	}

	@Test
	public void updateIfChangedAndSync() throws Exception {
		DefaultCommonDaoService dao = H2Dao.create("sync", CAR_TABLE);
		Car old = new Car(1, "A1", 3);
		dao.insert(old);
		Car same = new Car(1, "A1", 3);
		// Identical values give an update count of 0, and changing spaces from 3 to 4 gives 1.
		assertEquals(0, dao.updateIfChanged(old, same, car(1), null, null));
		Car changed = new Car(1, "A1", 4);
		assertEquals(1, dao.updateIfChanged(old, changed, car(1), null, null));
		assertEquals(Integer.valueOf(4), dao.selectOne(car(1), Car.class).getSpaces());

		// Sync overwrites the row that exists (id 1) and inserts the missing one (id 2).
		dao.synDataByPrimeryKey(new Car(1, "Z9", 4));
		dao.synDataByPrimeryKey(new Car(2, "N2", 1));
		assertEquals("Z9", dao.selectOne(car(1), Car.class).getPlate());
		assertEquals("N2", dao.selectOne(car(2), Car.class).getPlate());

		SqlSession session = dao.openSqlSession();
		try {
			dao.insert(session, new Car(3, "C3", 1));
			assertEquals(1, dao.updateIfChangedByPrimeryKey(session, new Car(3, "C3", 2), "t_car", null));
			// Writes made through this session are checked only after commit and close.
			session.commit();
		} finally {
			session.close();
		}
		assertEquals(Integer.valueOf(2), dao.selectOne(car(3), Car.class).getSpaces());
	}

	@Test
	public void triggersFireAfterChangesWithACopy() throws Exception {
		DefaultCommonDaoService dao = H2Dao.create("triggers", CAR_TABLE,
				"CREATE TABLE t_x_3 (id BIGINT PRIMARY KEY, v INT)");
		final BlockingQueue<String> fired = new LinkedBlockingQueue<String>();
		DbTableTrigger trigger = new DbTableTrigger() {
			public void onUpdate(int op, String tablename, Object po, int count) {
				// A CommonParam is reported as its number of conditions plus inserted columns, and
				// any other object as its string form.
				String detail = po instanceof CommonParam ? String.valueOf(((CommonParam) po).getConditions().size()
						+ ((CommonParam) po).getInsertList().size()) : String.valueOf(po);
				fired.add(op + ":" + tablename + ":" + count + ":" + detail);
			}

			public int getInterestedOps() {
				return OP_INSERT | OP_UPDATE | OP_DELETE;
			}

			public String[] getInterestedTableNames() {
				// The trigger names t_x, yet the insert into t_x_3 below is reported under t_x_3,
				// as its assertion expects.
				return new String[] { "t_car", "t_x" };
			}
		};
		DbTableTriggerManager.getInstance().register(trigger);
		// Events are taken from the queue with timeouts, using the single-thread executor from
		// this context; the finally block clears the context again.
		FrameworkContextUtil.setFrameworkContext(TestContexts.frameworkContext(Executors.newSingleThreadExecutor()));
		try {
			dao.insert(new Car(1, "A1", 3));
			// The PO insert is reported as op 1 with three inserted columns: id, plate and spaces.
			assertEquals("1:t_car:1:3", fired.poll(5, TimeUnit.SECONDS));
			CommonParam update = new CommonParam("t_car");
			update.addUpdate("spaces", 5);
			update.addEQ("id", 1L);
			dao.update(update);
			assertEquals("2:t_car:1:1", fired.poll(5, TimeUnit.SECONDS));
			// A delete that matches no row returns 0, and the final empty poll shows that it fired
			// nothing.
			assertEquals(0, dao.delete(car(99)));
			dao.delete(car(1));
			assertEquals("4:t_car:1:1", fired.poll(5, TimeUnit.SECONDS));
			dao.insertBySql("INSERT INTO t_x_3 (id, v) VALUES (1, 1)");
			// A raw SQL insert is reported with a map whose "sql" entry holds the statement.
			assertTrue(fired.poll(5, TimeUnit.SECONDS).startsWith("1:t_x_3:1:{sql=INSERT"));
			dao.insert(new Car(2, "B2", 1));
			assertEquals("1:t_car:1:3", fired.poll(5, TimeUnit.SECONDS));
			SqlSession session = dao.openSqlSession();
			try {
				// Registering the mapper on the session's configuration makes its statement
				// available, and the event detail is the long argument itself.
				session.getConfiguration().addMapper(CarMapper.class);
				session.getMapper(CarMapper.class).deleteById(2L);
				session.commit();
			} finally {
				session.close();
			}
			assertEquals("4:t_car:1:2", fired.poll(5, TimeUnit.SECONDS));
			// A short empty poll confirms that no extra events were fired.
			assertNull(fired.poll(200, TimeUnit.MILLISECONDS));
		} finally {
			FrameworkContextUtil.setFrameworkContext(null);
		}
	}

}
