package com.calvetro.javabiotoolkit.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.calvetro.javabiotoolkit.utils.UndoManager.UndoableAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class UndoManagerTest {

	@Test
	void undoesAndRedoesRegisteredActionsWithTheirData() throws Exception {
		UndoManager undoManager = new UndoManager("undo-test");
		undoManager.registerUndoableAction("edit", String.class, Integer.class);
		try {
			// each push writes its data on a thread of its own; a pop right after waits for it
			undoManager.pushUndoAction("edit", "first data", "a", 1);
			undoManager.pushUndoAction("edit", "second data", "b", 2);

			// Actions come back last in, first out.
			UndoableAction second = undoManager.popUndoAction();
			assertEquals("second data", second.getData());
			assertEquals(List.of("b", 2), List.of(second.getParameters()));
			UndoableAction first = undoManager.popUndoAction();
			assertEquals("first data", first.getData());
			assertEquals("edit", first.getActionId());
			assertTrue(undoManager.emptyUndoStack());

			// A popped undo goes onto the redo stack as the same object, with its data still
			// readable. "second" is still under it.
			UndoableAction redone = undoManager.popRedoAction();
			assertSame(first, redone);
			assertEquals("first data", redone.getData());
			assertFalse(undoManager.emptyRedoStack());

			assertThrows(IllegalArgumentException.class, () -> undoManager.pushUndoAction("edit", "x", 1, "a"));
			assertThrows(IllegalArgumentException.class, () -> undoManager.pushUndoAction("edit", "x", "a"));

			// a list holding a plain Object cannot be written, so its undo fails and stays undone
			undoManager.pushUndoAction("edit", new ArrayList<Object>(List.of(new Object())), "c", 3);
			assertThrows(IOException.class, undoManager::popUndoAction);
			// The second pop fails as well, so the entry is still on top after the first failure.
			assertThrows(IOException.class, undoManager::popUndoAction);
		} finally {
			// This runs in finally so the manager is disposed even when an assertion fails.
			undoManager.dispose();
		}
	}
}
