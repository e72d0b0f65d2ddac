/*
 * Runs a state machine over SAX events. Subclasses register transitions as triples of element,
 * start state and end state. doParse feeds the input through a fresh SaxHandler, which keeps a
 * stack of states that begins at STATE_START. Each opening tag follows the first transition that
 * matches the current state and the qualified name, then calls the subclass's start callback; an
 * unmatched tag is reported as invalid unless OPTIONS_IGNORE_UNRECOGNIZED_TAGS is set. Text
 * collects on the top entry and goes to the end callback when the tag closes.
 */
package com.norbevia.mobile.xml;

import com.norbevia.mobile.vm.VM;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class provides a better interface for parsing XML documents. As it makes it easier to track the states as the
 * document is parsed. This is the base class for any class to use the state handler interface. New classes are to
 * subclass this, implement the 3 pure virtual functions, and call addStateTransition() to indicate what transitions it
 * expects.
 */
public abstract class XMLStateHandler
{
    private static final Class CLASS = XMLStateHandler.class;

    public static final int STATE_START = 0;
    public static final int STATE_ERROR = -1;

    public static final int OPTIONS_DEFAULT = 0;

    /**
     * Bit flag tested with & against m_options; when it is set, unmatched tags raise no invalid or
     * error callbacks, and their children are matched from the enclosing state.
     */
    public static final int OPTIONS_IGNORE_UNRECOGNIZED_TAGS = 1;

    private static final boolean PRINT_DEBUGGING_OUTPUT = false;
    /**
     * Transitions in registration order, read on every opening tag by each SaxHandler this
     * instance creates.
     */
    private final Vector m_transitions;
    private final int m_options;

    // specifies whether whitespace is allowed when reporting the end state characters
    private boolean whiteSpaceAllowed = false;

    public XMLStateHandler()
    {
        this(XMLStateHandler.OPTIONS_DEFAULT);
    }

    public XMLStateHandler(final int options)
    {
        m_transitions = new Vector();

        m_options = options;
    }

    public XMLStateHandler(final boolean allowWhiteSpace)
    {
        this(XMLStateHandler.OPTIONS_DEFAULT);

        whiteSpaceAllowed = allowWhiteSpace;
    }

    /**
     * Appends a transition and returns the new list size, so the first call returns 1; duplicates
     * are kept, but the earliest matching entry always wins.
     */
    protected final int addStateTransition(final String element, final int startState, final int endState)
    {

        final Transition transition = new Transition();
        transition.element = element;
        transition.startState = startState;
        transition.endState = endState;

        m_transitions.addElement(transition);

        return m_transitions.size();
    }

    /**
     * A new SaxHandler per call means each parse starts at STATE_START. SAX and I/O exceptions
     * pass through unchanged; any other Throwable is logged and rewrapped as a SAXException that
     * keeps only its toString text.
     */
    public void doParse(final IXMLParser xmlParser, final InputStream is) throws SAXException, IOException
    {
        try
        {
            xmlParser.parse(is, new SaxHandler());
        }
        catch (final SAXException sax)
        {
            throw sax;
        }
        catch (final IOException io)
        {
            throw io;
        }
        catch (final Throwable ex)
        {
            VM.log(CLASS, 3, "parser failure", ex);
            throw new SAXException(ex.toString());
        }
    }

    protected abstract void onStateHandlerStartState(int state, Attributes attributes) throws SAXParseException;

    protected abstract void onStateHandlerEndState(int state, String characters) throws SAXParseException;

    protected abstract void onStateHandlerInvalidElement(int state, String element) throws SAXParseException;

    /**
     * One stack entry per open element, holding the state it was entered with and the text
     * gathered while it is on top.
     */
    private final static class State
    {
        public static final int TYPE_NORMAL = 0;

        public static final int TYPE_UNRECOGNIZED_TAG = 1;
        public int type;

        public int state;
        public StringBuffer characters;

        public State(final int theType, final int theState)
        {
            type = theType;
            state = theState;
            characters = new StringBuffer();
        }
    }

    private final static class Transition
    {
        public String element;
        public int startState;
        public int endState;
    }

    private class SaxHandler extends DefaultHandler
    {
        /**
         * Holds a base STATE_START entry, pushed in the constructor, plus one entry per open
         * element, so the root element is matched from STATE_START.
         */
        public final Stack m_stateStack;

        public SaxHandler()
        {
            m_stateStack = new Stack();

            m_stateStack.push(new State(State.TYPE_NORMAL, XMLStateHandler.STATE_START));
        }

        /**
         * Follows the matching transition from the current state, or reports the element as invalid.
         */
        @Override
        public void startElement(final String namespaceURI, final String sName, final String qName, final Attributes attrs)
                throws SAXParseException
        {
            final State topOfStack = (State) m_stateStack.peek();

            int currentState;
            if (topOfStack == null)
            {
                currentState = XMLStateHandler.STATE_START;

            }
            else
            {
                currentState = topOfStack.state;
            }

            // Without the ignore flag, anything nested in an unrecognized tag is matched from
            // STATE_ERROR, so only transitions whose start state is STATE_ERROR can be followed
            // there.
            if ((m_options & XMLStateHandler.OPTIONS_IGNORE_UNRECOGNIZED_TAGS) == 0 && topOfStack != null
                    && topOfStack.type == State.TYPE_UNRECOGNIZED_TAG)
            {
                currentState = XMLStateHandler.STATE_ERROR;
            }

            final int count = m_transitions.size();

            // Linear scan in registration order; the first transition that matches both the start
            // state and the qualified name is taken.
            for (int i = 0; i < count; i++)
            {

                final Transition transition = (Transition) m_transitions.elementAt(i);

                if (transition.startState == currentState && transition.element.equals(qName))
                {
                    final int newState = transition.endState;

                    m_stateStack.push(new State(State.TYPE_NORMAL, newState));

                    onStateHandlerStartState(newState, attrs);
                    return;
                }
            }

            /*
             * If the flag was passed in to tell the state handler to ignore unrecognized tags, then don't throw up the
             * error state because we encountered an invalid state transition.
             */
            if ((m_options & XMLStateHandler.OPTIONS_IGNORE_UNRECOGNIZED_TAGS) == 0)
            {
                onStateHandlerInvalidElement(currentState, qName);
            }

            // Pushed even for an unmatched tag so that its endElement has an entry to pop; it
            // keeps currentState, so with the ignore flag a child of an unknown tag that sits in
            // state S is still matched from S.
            m_stateStack.push(new State(State.TYPE_UNRECOGNIZED_TAG, currentState));
        }

        @Override
        public void characters(final char[] buf, final int offset, final int len) throws SAXException
        {

            final State state = (State) m_stateStack.peek();

            if (state != null)
            {
                // Text goes only to the innermost open element; a parent's buffer never receives
                // its children's text.
                state.characters.append(buf, offset, len);
            }
        }

        @Override
        public void endElement(final String namespaceURI, final String sName, final String qName) throws SAXException
        {

            final State currentState = (State) m_stateStack.peek();

            if (currentState != null)
            {
                m_stateStack.pop();

                // Unrecognized entries report STATE_ERROR instead of their stored state, and under
                // the ignore flag they report nothing, mirroring the skipped invalid-element call.
                if (currentState.type == State.TYPE_UNRECOGNIZED_TAG)
                {
                    if ((m_options & XMLStateHandler.OPTIONS_IGNORE_UNRECOGNIZED_TAGS) == 0)
                    {
                        if (whiteSpaceAllowed)
                        {
                            onStateHandlerEndState(XMLStateHandler.STATE_ERROR, currentState.characters.toString());
                        }
                        else
                        {
                            onStateHandlerEndState(XMLStateHandler.STATE_ERROR,
                                    currentState.characters.toString().trim());
                        }
                    }
                }
                else
                {
                    // Text is trimmed unless whitespace was allowed at construction; for example,
                    // "  42 " arrives as "42".
                    if (whiteSpaceAllowed)
                    {
                        onStateHandlerEndState(currentState.state, currentState.characters.toString());
                    }
                    else
                    {
                        onStateHandlerEndState(currentState.state, currentState.characters.toString().trim());
                    }
                }
            }
        }
    }

}
