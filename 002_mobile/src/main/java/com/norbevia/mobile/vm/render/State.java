package com.norbevia.mobile.vm.render;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.IVMReader;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VM;

import java.util.Stack;

/**
 * Holds the exec code, the reader, one reused code record and a stack of the object nodes being
 * processed.
 */
public class State {

	private static final Class CLASS = State.class;

	/**
	 * Not final, so push and pop logging can be switched on at runtime.
	 */
	private static boolean DEBUG_TRACK_PUSH_AND_POP = false;
	
	public int exec;
	public IVMReader reader;
	private IVMReader.CodeRecord codeRecord;
	private Stack nodeStack;		// keeps track of the current object nodes

	public State(int exec, IVMReader reader) {
		this.exec = exec;
		this.reader = reader;
		this.codeRecord = new IVMReader.CodeRecord();
		this.nodeStack = new Stack();
	}
	
	
	public void dispose() {
	}

	
	public void pushCurrentNode(Node node) {
		if(DEBUG_TRACK_PUSH_AND_POP) {
			VM.log(CLASS, 0, "push: " + node.toString());
		}
		nodeStack.push(node);
	}
	

	/**
	 * The end address offset is not used; only the top node is removed.
	 */
	public void popCurrentNode(int endAddressOffset) throws CMException {
		// More pops than pushes means the object nesting is bad.
		if(nodeStack.empty()) {
			// if parsing is good, this shouldn't happen
			throw new CMException(1202, "badly nested objects");
		}
		
		if(DEBUG_TRACK_PUSH_AND_POP) {
			Node currentNode = getCurrentNode();
			VM.log(CLASS, 0, "pop: " + currentNode.toString());
		}
		nodeStack.pop();
	}
	
	
	public Node getCurrentNode() {
		if(nodeStack.empty()) {
			return null;		// we might be processing records outside the body of an object node. this is ok
		} else {
			return (Node)nodeStack.peek();
		}
	}


	/**
	 * The same record instance is returned on every call.
	 */
	public IVMReader.CodeRecord getCurrentCodeRecord() {
		return codeRecord;
	}

}
