package com.calvetro.javabiotoolkit.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.calvetro.javabiotoolkit.utils.UndoManager.UndoableAction;

import java.util.List;

import org.junit.jupiter.api.Test;

class UndoManagerTest {

	@Test
	void undoesAndRedoesRegisteredActionsWithTheirData() throws Exception {
		UndoManager undoManager = new UndoManager("undo-test");
		undoManager.registerUndoableAction("edit", String.class, Integer.class);
		try {
			undoManager.pushUndoAction("edit", "first data", "a", 1);
			// the data is written to its temporary file on a thread of its own
			Thread.sleep(300);
			undoManager.pushUndoAction("edit", "second data", "b", 2);
			Thread.sleep(300);

			UndoableAction second = undoManager.popUndoAction();
			assertEquals("second data", second.getData());
			assertEquals(List.of("b", 2), List.of(second.getParameters()));
			UndoableAction first = undoManager.popUndoAction();
			assertEquals("first data", first.getData());
			assertEquals("edit", first.getActionId());
			assertTrue(undoManager.emptyUndoStack());

			UndoableAction redone = undoManager.popRedoAction();
			assertSame(first, redone);
			assertEquals("first data", redone.getData());
			assertFalse(undoManager.emptyRedoStack());

			assertThrows(IllegalArgumentException.class, () -> undoManager.pushUndoAction("edit", "x", 1, "a"));
			assertThrows(IllegalArgumentException.class, () -> undoManager.pushUndoAction("edit", "x", "a"));
		} finally {
			undoManager.dispose();
		}
	}
}
