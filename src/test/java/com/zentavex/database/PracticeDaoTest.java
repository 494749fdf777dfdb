/*
 * Checks two DAOs against the Robolectric database: the remembered page for each knowledge point,
 * and right or wrong records for each question. The last insert argument is 0 for wrong and 1 for
 * right, as the isRight checks show.
 */
package com.zentavex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zentavex.entity.Question;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PracticeDaoTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void pageMemoryPerPoint() {
		QuestionTypeDao dao = new QuestionTypeDao(ctx);
		// Before any addData, an unknown point reports no page and a page of 0.
		assertFalse(dao.isGetPage("1101"));
		assertEquals(0, dao.getPage("1101"));
		dao.addData("1101", 3);
		dao.addData("1102", 1);
		assertTrue(dao.isGetPage("1101"));
		assertEquals(3, dao.getPage("1101"));
		dao.updatePage("1101", 5);
		assertEquals(5, dao.getPage("1101"));
		assertEquals(1, dao.getPage("1102"));
		// 没有记录时更新不新增
		dao.updatePage("1201", 2);
		assertFalse(dao.isGetPage("1201"));
	}

	@Test
	public void rightAndErrorRecords() {
		QuestionErrorDao dao = new QuestionErrorDao(ctx);
		dao.insertData("10001", "True", 0);
		dao.insertData("10002", "False", 1);
		assertTrue(dao.getQuestionById("10001"));
		assertFalse(dao.getQuestionById("10003"));
		// isRight is false both for a wrong record and for a question that has no record.
		assertFalse(dao.isRight("10001"));
		assertTrue(dao.isRight("10002"));
		assertFalse(dao.isRight("10003"));
		// getAllQues returns only the wrong records, and each carries the second insert argument
		// back through getIsHasVideo.
		ArrayList<Question> errors = dao.getAllQues();
		assertEquals(1, errors.size());
		assertEquals("10001", errors.get(0).getQuestionno());
		assertEquals("True", errors.get(0).getIsHasVideo());
		assertEquals("[10002]", dao.getAllRightQuestionnos().toString());

		// 错题改对、对题改错
		dao.update("10001", 1);
		dao.update("10002", 0);
		assertTrue(dao.isRight("10001"));
		// update moves a question between the right and wrong lists in both directions.
		assertEquals("[10001]", dao.getAllRightQuestionnos().toString());
		assertEquals("10002", dao.getAllQues().get(0).getQuestionno());
		// 未记录的题不会被 update 加入
		dao.update("10003", 0);
		assertFalse(dao.getQuestionById("10003"));
	}
}
