/*
 * Tests two parsers in ZentavexManager. getQueCategories turns flat knowledge-point records into a
 * tree with levels, parent links and child flags. getQuestionById parses ";"-separated
 * "id:type:flag" entries and orders them against answers stored through QuestionErrorDao.
 */
package com.zentavex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zentavex.database.QuestionErrorDao;
import com.zentavex.entity.Question;
import com.zentavex.entity.QuestionKnowpoint;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZentavexManagerTest {

	/**
	 * Builds one record with id, title and question count fields.
	 */
	private static String record(String id, String title, int n) {
		return "<record><field name=\"编号\">" + id + "</field><field name=\"内容\">" + title
				+ "</field><field name=\"试题数量\">" + n + "</field></record>";
	}

	@Test
	public void queCategoriesLevelsParentsAndChildFlags() {
		String data = "<records>" + record("100", "集合与函数", 7) + record("110", "集合", 4)
				+ record("1101", "集合的含义", 2) + record("120", "函数", 0) + record("200", "三角", 2)
				+ record("210", "弧度", 1) + "</records>";
		ArrayList<QuestionKnowpoint> list = ZentavexManager.getQueCategories(data);
		assertEquals(6, list.size());
		// Expected levels for ids 100, 110, 1101, 120, 200 and 210, in that order.
		int[] levels = { 0, 1, 2, 1, 0, 1 };
		// 一级的子标记：下一条同前缀才有子节点，最后一条没有
		boolean[] hasChild = { true, true, false, false, true, false };
		for (int i = 0; i < 6; i++) {
			// The id is used as the assertion message, so a failure names the record that broke.
			assertEquals(list.get(i).getId(), levels[i], list.get(i).getLevel());
			assertEquals(list.get(i).getId(), hasChild[i], list.get(i).isMhasChild());
		}
		// The count comes straight from the record's "试题数量" field.
		assertEquals(7, list.get(0).getCategoryCount());
		assertFalse(list.get(0).isMhasParent());
		// 展开靠 getParent() == getId() 找子节点
		assertSame(list.get(0).getId(), list.get(1).getParent());
		assertSame(list.get(1).getId(), list.get(2).getParent());
		assertSame(list.get(4).getId(), list.get(5).getParent());
		assertEquals("集合", list.get(2).getParentName());
		assertTrue(list.get(2).isMhasParent());
		assertTrue(ZentavexManager.getQueCategories("<records></records>").isEmpty());
	}

	@Test
	public void questionByIdPutsRightAnswersLast() {
		Context ctx = RuntimeEnvironment.getApplication();
		QuestionErrorDao dao = new QuestionErrorDao(ctx);
		// 10001 and 10004 are stored as answered right, and 10002 as wrong.
		dao.insertData("10001", "True", 1);
		dao.insertData("10002", "False", 0);
		dao.insertData("10004", "True", 1);
		ArrayList<Question> list = ZentavexManager.getQuestionById(ctx,
				"10001:单选题:True;10002:单选题:False;10003:多项选择题:True;10004:填空题:True;10005:解答题:False");
		StringBuilder order = new StringBuilder();
		for (Question q : list) {
			order.append(q.getQuestionno()).append(q.getQue_Index()).append(' ');
		}
		// Each entry is question number followed by its index in the input. 10002, 10003 and 10005
		// (indexes 1, 2, 4) come first, and 10001 and 10004, stored as right, come last.
		assertEquals("100021 100032 100054 100010 100043 ", order.toString());
		// list.get(1) is 10003, whose third field is True, and the question type is kept as given.
		assertTrue(list.get(1).isHasVideo());
		assertEquals("多项选择题", list.get(1).getQuestiontype());
		// The string "anyType{}" parses to an empty list rather than a question.
		assertTrue(ZentavexManager.getQuestionById(ctx, "anyType{}").isEmpty());
	}
}
