/*
 * Routes SAX events through a stack of streams, each pairing a host with its own transitions and
 * its own state stack, which begins at STATE_START. addStream and addStateTransition act on the
 * top stream, and each event is handled by that stream alone, with this object passed to the host
 * callbacks. An opening tag follows the first matching transition; otherwise it is reported as
 * invalid and STATE_ERROR is pushed. A closing tag reports the top state with its trimmed text and
 * pops it, unwinding emptied streams into the enclosing one.
 */
package com.norbevia.mobile.xml;

import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLStream extends DefaultHandler
{
    public static final int STATE_START = 0;
    public static final int STATE_ERROR = -1;

    private Stack m_streams;

    public XMLStream()
    {
        m_streams = new Stack();
    }

    public final void addStream(final IXMLStreamHost host)
    {
        final Stream stream = new Stream();
        stream.host = host;
        stream.states = new Stack();
        stream.transitions = new Vector();
        stream.states.push(new State(STATE_START));

        m_streams.push(stream);
    }

    /**
     * Registers on the most recently added stream that is still open, and returns that stream's
     * transition count after the addition.
     */
    public final int addStateTransition(final String element, final int startState, final int endState)
    {
        final Stream stream = getCurrentStream();

        final Transition transition = new Transition();
        transition.element = element;
        transition.startState = startState;
        transition.endState = endState;

        stream.transitions.addElement(transition);

        return stream.transitions.size();
    }

    @Override
    public void startElement(final String namespaceURI, final String sName, final String qName, final Attributes attrs)
            throws SAXParseException
    {
        final Stream stream = getCurrentStream();

        int newState, currentState;
        State topOfStack = getCurrentState(stream);

        currentState = topOfStack.state;

        final int count = stream.transitions.size();

        for (int i = 0; i < count; i++)
        {

            final Transition transition = (Transition) stream.transitions.elementAt(i);

            if (transition.startState == currentState && transition.element.equals(qName))
            {

                newState = transition.endState;

                stream.states.push(new State(newState));

                stream.host.onStreamStartState(this, newState, attrs);

                return;
            }
        }

        /*
         * No matching transition found, call the host with the original start state only. Push an error state onto the
         * transition so that as the error cascades up the stack, the states are ignored until we hit a state for the
         * same level. In other words, the error "collapses" the stack.
         */

        stream.host.onStreamInvalidElement(this, currentState, qName);
        // Children of an invalid element are then matched from STATE_ERROR, so they follow only
        // transitions registered with that start state.
        stream.states.push(new State(STATE_ERROR));
    }

    @Override
    public void characters(final char[] buf, final int offset, final int len) throws SAXException
    {

        final Stream stream = getCurrentStream();

        final State state = getCurrentState(stream);

        // Text collects on the top state of the top stream, so once a host adds a stream inside an
        // element, that element's later text lands on the new stream's STATE_START entry.
        state.characters.append(buf, offset, len);
    }

    @Override
    public void endElement(final String namespaceURI, final String sName, final String qName) throws SAXException
    {

        Stream stream = getCurrentStream();
        do
        {
            final State state = getCurrentState(stream);

            stream.host.onStreamEndState(this, state.state, state.characters.toString().trim());

            stream.states.pop();

            // A stream that still holds states owns this closing tag alone; once it empties, it is
            // popped and the same tag is reported again to the enclosing stream. For example, if
            // stream B is added while entering item in stream A, then on the closing item tag B's
            // host receives STATE_START, B is removed, and A's host receives the item state.
            if (!stream.states.empty() || m_streams.empty())
            {
                break;
            }

            // the stream has no states left, so the element also ends in the enclosing stream
            m_streams.pop();
            stream = getCurrentStream();
        }
        while (true);
    }

    private Stream getCurrentStream()
    {
        if (m_streams.empty())
        {
            return null;
        }

        return (Stream) m_streams.peek();
    }

    private State getCurrentState(final Stream s)
    {
        return (State) s.states.peek();
    }

    private final static class State
    {
        public int state;

        public StringBuffer characters;

        public State(final int theState)
        {
            state = theState;
            characters = new StringBuffer();
        }
    }

    private final static class Stream
    {
        public IXMLStreamHost host;
        public Stack states;
        public Vector transitions;
    }

    private final static class Transition
    {
        public String element;
        public int startState;
        public int endState;
    }

}
