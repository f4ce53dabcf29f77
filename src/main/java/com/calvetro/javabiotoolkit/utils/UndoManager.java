/*
 * Records undoable actions whose Serializable data is moved out of memory into temporary files. A
 * push checks the parameters against the classes registered for the action id, creates a temp
 * file, pushes the action and starts a thread that serializes the data, drops the in-memory copy
 * and deletes the redo history. Every push and pop first joins the previous writer thread, so the
 * stacks and files are touched by one thread at a time. Popping reads the data back from its file
 * and moves the action between the undo and redo stacks.
 */
package com.calvetro.javabiotoolkit.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class UndoManager {
    /**
     * Inner class, so run() reaches the enclosing manager's redoStack; the private constructor
     * means only pushUndoAction creates instances.
     */
    public class UndoableAction implements Runnable {

        private String actionId;
        private Object[] parameters;
        private String dataFilePath;
        private Serializable data;

        private UndoableAction(String actionId, String dataFilePath, Serializable data, Object... parameters) {
            this.actionId = actionId;
            this.parameters = parameters;
            this.dataFilePath = dataFilePath;
            this.data = data;
        }

        public String getActionId() {
            return actionId;
        }

        public Object[] getParameters() {
            return parameters;
        }

        public Serializable getData() {
            return data;
        }

        @Override
        public void run() {
            FileOutputStream outFile = null;
            try {
                outFile = new FileOutputStream(dataFilePath);

                FileLock outLock = outFile.getChannel().tryLock();

                try {
                    ObjectOutputStream out = new ObjectOutputStream(outFile);
                    out.writeObject(data);
                }
                finally {
                    outLock.release();
                }
            }
            catch(Exception exception) {
                throw new RuntimeException(exception) ;
            }
            finally {
                if(outFile != null) {
                    try {
                        outFile.close();
                        // The in-memory data is released only after the file closes without error;
                        // from then until a pop reloads it, the file holds the only copy.
                        this.data = null;
                    }
                    catch (IOException exception) {
                        throw new RuntimeException(exception);
                    }
                }
            }
            
            // A newly pushed action invalidates the redo history, so each redo entry's file is
            // deleted here in the writer thread; the next push or pop joins this thread, so it
            // sees the emptied stack.
            while (! redoStack.empty()) {
                UndoableAction ua = redoStack.pop();
                File f = new File(ua.dataFilePath);
                if (f.exists()) {
                    f.delete();
                }
            }
        }
    }

    
    /**
     * Maps an action id to the exact parameter classes pushUndoAction expects; registering an id
     * again replaces its array and returns the old one, or null.
     */
    private Map<String, Class<?>[]> undoableActionMap;
    private Stack<UndoableAction> undoStack;
    private Stack<UndoableAction> redoStack;
    // The thread writing the newest pushed action's file; stacks and files are used only after it
    // ends.
    private Thread writer;

    /**
     * Used as the prefix of every temp file name.
     */
    private String applicationId;
    
    public UndoManager (String applicationId) {
        this.applicationId = applicationId;
        undoableActionMap = new HashMap<String, Class<?>[]>();
        undoStack = new Stack<UndoableAction>();
        redoStack = new Stack<UndoableAction>();
    }

    public Class<?>[] registerUndoableAction(String actionId, Class<?> ... parameterList) {
        return undoableActionMap.put(actionId, parameterList);       
    }
    public Class<?>[] deregisterUndoableAction(String actionId) {
        return undoableActionMap.remove(actionId);
    }
    public Class<?>[] getParameterTypes(String actionId) {
        return undoableActionMap.get(actionId);
    }
    
    public void pushUndoAction(String actionId, Serializable data, Object ... parameters) throws IOException {
        awaitWriter();
        Class[] parameterClasses = undoableActionMap.get(actionId);
        // An unregistered actionId gives a null array here, so .length throws NullPointerException
        // before anything is pushed.
        if (parameters.length != parameterClasses.length) {
            throw new IllegalArgumentException("Action parameters do not match " + actionId + " pattern");
        }
        
        for(int i = 0; i < parameters.length; i++) {
            // Classes must be equal, not assignable: with Integer.class registered, an autoboxed 5
            // passes, but a subclass of a registered type, or any argument when a primitive class
            // such as int.class is registered, is rejected.
            if (parameters[i].getClass().equals(parameterClasses[i])) {
            }
            else {
                throw new IllegalArgumentException("Parameter in position " + i + " does not match its template " + parameterClasses[i]);
            }
        }
        // The temp-file API requires a prefix of at least three characters, so a shorter
        // applicationId makes this throw IllegalArgumentException; the file exists, empty, as soon
        // as this returns.
        File tempDataFile = File.createTempFile(applicationId, Long.toString(System.currentTimeMillis()));
        
        UndoableAction ua = new UndoableAction(actionId, tempDataFile.getCanonicalPath(), data, parameters);
        undoStack.push(ua);
        // The entry is pushed before its file is written; the next push or pop waits for the write.
        writer = new Thread(ua);
        writer.start();
    }

    private void awaitWriter() throws IOException {
        try {
            // Joining a thread that has already ended returns at once, so keeping the old
            // reference after it finishes is harmless.
            if (writer != null) writer.join();
        }
        catch (InterruptedException exception) {
            throw new IOException(exception);
        }
    }

    public UndoableAction popUndoAction() throws IOException {
        // move the action from the undo stack to the redo stack, then
        // reload its data from the temporary file
        // An empty stack throws EmptyStackException before any state changes; the action moves to
        // the redo stack only once its data is read.
        awaitWriter();
        UndoableAction ua = undoStack.peek();
        
        FileInputStream inFile = null;
        try {
            inFile = new FileInputStream(ua.dataFilePath);
        
            // A shared lock over the whole file, since reading does not need exclusive access.
            FileLock inLock = inFile.getChannel().tryLock(0, Long.MAX_VALUE, true);
            
            try {
                ObjectInputStream in = new ObjectInputStream(inFile);
                
                // The data is restored on the returned action, but the file is kept so the action
                // can be reloaded if it is redone and undone again.
                ua.data = (Serializable) in.readObject();
            }
            catch (ClassNotFoundException exception) {
                throw new IOException(exception);
            }
            finally {      
                inLock.release();
            }
        } 
        finally {
            if(inFile != null) {
                inFile.close();
            }
        }
        
        // After the join no other push can run in between, so the popped entry is the same ua
        // peeked above.
        redoStack.push(undoStack.pop());
        return ua;
    }

    public UndoableAction popRedoAction() throws IOException {
        // move the action from the redo stack to the undo stack, then
        // reload its data from the temporary file
        // Mirrors popUndoAction, moving the entry back to the undo stack; an empty redo stack
        // throws.
        awaitWriter();
        UndoableAction ua = redoStack.peek();
        
        FileInputStream inFile = null;
        try {
            inFile = new FileInputStream(ua.dataFilePath);
        
            FileLock inLock = inFile.getChannel().tryLock(0, Long.MAX_VALUE, true);
            try {
                ObjectInputStream in = new ObjectInputStream(inFile);
                ua.data = (Serializable) in.readObject();
            }
            catch (ClassNotFoundException exception) {
                throw new IOException(exception);
            }
            finally {      
                inLock.release();
            }
        } 
        finally {
            if(inFile != null) {
                inFile.close();
            }
        }

        undoStack.push(redoStack.pop());
        return ua;
    }
    
    public boolean emptyRedoStack() {
        return redoStack.empty();
    }
    public boolean emptyUndoStack() {
        return undoStack.empty();
    }
    
    /**
     * Deletes the temp file of every action in both stacks and clears the registrations, so
     * further pushes need their action ids registered again.
     */
    public void dispose() {
        while (!undoStack.empty()) {
            UndoableAction ua = undoStack.pop();
            File f = new File(ua.dataFilePath);
            if (f.exists()) {
                f.delete();
            }
        }
        while (! redoStack.empty()) {
            UndoableAction ua = redoStack.pop();
            File f = new File(ua.dataFilePath);
            if (f.exists()) {
                f.delete();
            }
        }
        
        undoableActionMap.clear();
    }
}
