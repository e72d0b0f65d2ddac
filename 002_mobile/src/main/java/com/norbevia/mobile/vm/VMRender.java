/*
 * Opens a compiled render through an IVMReader, reads its leading metadata records into a Render
 * object, and builds viewable scenes from its instruction stream. openRender must be called first:
 * it sets the reader and start address that every later lookup uses. Pages are found lazily by
 * scanning for begin and end marker instructions, and each one found is cached in order in
 * m_pageList. A scene path string is replayed as a chain of object, row and column focus steps on
 * top of a page scene, each step rebuilding the scene from the node selected in the previous one.
 */
package com.norbevia.mobile.vm;

import com.norbevia.mobile.client.IClientApplication;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMList;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.CMUrlHelper;
import com.norbevia.mobile.model.data.Render;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.render.SceneBuilder;

import java.util.Date;

public class VMRender
{
   public static final char SCENEPATHCHAR_DELIMITER = '-';
   public static final char SCENEPATHCHAR_FOCUS_OBJECT = 'f';
   public static final char SCENEPATHCHAR_FOCUS_COLUMN = 'c';
   public static final char SCENEPATHCHAR_FOCUS_ROW = 'r';
   private static Class CLASS = VMRender.class;
   /**
    * Address range of one page in the instruction stream; startAddress is the address of its begin
    * marker (instruction 71) and endAddress that of its end marker (instruction 72), or -1 if none
    * was found.
    */
   private static class Page
   {
      int pageNumber;
      int startAddress;
      int endAddress;
   }

   /**
    * Filled by loadMeta; also carries renderID from openRender and is returned directly by
    * getMeta, so callers share this instance.
    */
   private final Render meta = new Render();
   private int m_startAddress;
   private String m_timestamp;
   private int m_version;
   private String m_gatewayUrl;
   private int m_sourceCode;
   /**
    * Pages in stream order, so the element at position i is page index i; findPage only ever
    * appends to it.
    */
   private CMList m_pageList = new CMList( 5 ); // of Page
   /**
    * Replaced in openRender by a VMMemDatabase when the first reader reports no pages; dispose
    * releases whichever reader is current.
    */
   public IVMReader reader;

   /**
    * The reader must be set before onReaderOpen and loadMeta, because both read through it.
    */
   public void openRender( int renderID, IVMReader aReader )
      throws CMException
   {
      this.reader = aReader;

      meta.renderID = renderID;
      m_startAddress = reader.onReaderOpen();

      loadMeta();

      int pages = getPageCount();

      // With no pages reported, the data is reloaded into a VMMemDatabase built from the original
      // reader, and the start address is taken again from that new reader.
      if ( pages == 0 )
      {
         VMMemDatabase memDb = VMMemDatabase.fromReader( this.reader );
         reader = memDb;
         m_startAddress = reader.onReaderOpen();

         pages = getPageCount();
      }

      VM.log( CLASS, 1, "pages loaded: " + pages );
   }

   public Render getMeta()
   {
      return meta;
   }

   public int getRenderId()
   {
      if ( meta == null )
         return -1;
      return meta.renderID;
   }

   public String getGatewayUrl()
   {
      return m_gatewayUrl;
   }

   public String getTimestamp()
   {
      return m_timestamp;
   }

   public int getVersion()
   {
      return m_version;
   }

   public int getPageCount()
   {
      return meta.pageCount;
   }

   public int getSourceCode()
   {
      return m_sourceCode;
   }

   public byte[] getSmallThumbnailImage()
   {
      return meta.smallThumbnailImage;
   }

   public byte[] getDashboardImage()
   {
      return meta.dashboardImage;
   }

   public String getDescription()
   {
      return meta.description;
   }

   /**
    * Always starts from a full page scene; an empty or null path returns that scene unchanged.
    */
   public VMScene buildSceneFromScenePath(
      int pageIndex,
      String scenePath,
      int cxViewport,
      int cyViewport,
      IVMPainter painter,
      IVMSceneHost host,
      IClientApplication app,
      IVMCache vectorCache,
      ITaskMonitor iTaskMonitor )
      throws CMException
   {
      // builds the page scene, then applies the scene path operations to it
      VMScene scene = buildPageScene(
         pageIndex,
         cxViewport,
         cyViewport,
         painter,
         host,
         app,
         vectorCache,
         iTaskMonitor );

      if ( scenePath != null && !scenePath.equals( "" ) )
      {
         // have to crack scene path
         VM.log( CLASS, 0, "cracking scene path: " + scenePath );

         // for each operator (except page)
         for ( int operation = 0; operation < 3; ++operation )
         {
            char operationChar = (char)0;
            if ( scenePath == null || scenePath.equals( "" ) )
               break;

            switch ( operation )
            {
               case 0:
                  operationChar = SCENEPATHCHAR_FOCUS_OBJECT;
                  break;
               case 1:
                  operationChar = SCENEPATHCHAR_FOCUS_ROW;
                  break;
               case 2:
                  operationChar = SCENEPATHCHAR_FOCUS_COLUMN;
                  break;
            }

            // see if the op occurs next in the path
            while ( scenePath != null && scenePath.charAt( 0 ) == operationChar )
            {
               String nodePath;
               // The search starts at 1 so that the operator character itself is skipped.
               int index = scenePath.indexOf( SCENEPATHCHAR_DELIMITER, 1 );
               if ( index == -1 )
               {
                  // no next operation
                  nodePath = scenePath.substring( 1 );  // skip over operator char
                  scenePath = null; // done
               }
               else
               {
                  nodePath = scenePath.substring( 1, index );
                  scenePath = scenePath.substring( index + 1 );
                  // A trailing delimiter would leave an empty remainder; it becomes null so the
                  // loop tests stop.
                  if ( scenePath.equals( "" ) )
                     scenePath = null;
               }

               // find the "new" node in the "current" scene
               Node node = NodeFinder.findNodeByNodePath( scene, nodePath );

               // focus on the node in the scene
               scene.getSelection().select( node );

               // do the operation
               switch ( operationChar )
               {
                  case SCENEPATHCHAR_FOCUS_OBJECT:
                     scene =
                        buildObjectScene( scene,
                           node,
                           cxViewport,
                           cyViewport,
                           painter,
                           host,
                           app,
                           vectorCache,
                           iTaskMonitor );
                     break;
                  case SCENEPATHCHAR_FOCUS_ROW:
                  case SCENEPATHCHAR_FOCUS_COLUMN:
                     scene =
                        buildFocusScene( scene,
                           (operationChar == SCENEPATHCHAR_FOCUS_ROW) ? 1 : 2,
                           cxViewport,
                           cyViewport,
                           painter,
                           host,
                           iTaskMonitor );
                     break;
               }
               VM.log( CLASS, 0, "- new scene: " + scene.getScenePath() );
            }
         }
      }

      return scene;
   }

   /**
    * A page with no begin marker found makes findPage return null, which is reported as error
    * 1200.
    */
   public VMScene buildPageScene(
      int pageIndex,
      int cxViewport,
      int cyViewport,
      IVMPainter painter,
      IVMSceneHost host,
      IClientApplication app,
      IVMCache vectorCache,
      ITaskMonitor iTaskMonitor )
      throws CMException
   {
      Page page = findPage( 0 );
      if ( page == null )
         throw new CMException( 1200, "invalid page number: " + pageIndex );

      VMScene scene = new VMScene(
         this,
         pageIndex,
         "",
         VMScene.TYPE_PAGE,
         cxViewport,
         cyViewport,
         host,
         app,
         vectorCache );
      SceneBuilder builder = new SceneBuilder( scene );
      // Building runs from the page's begin marker with no end address; 72 is passed so the
      // builder halts at the page end marker.
      builder.buildScene(
         page.startAddress,
         -1,   // until the end
         72,
         painter,
         iTaskMonitor );
      return scene;
   }

   public VMScene buildObjectScene(
      VMScene parentScene,
      Node focusNode,
      int cxViewport,
      int cyViewport,
      IVMPainter painter,
      IVMSceneHost host,
      IClientApplication app,
      IVMCache vectorCache,
      ITaskMonitor iTaskMonitor )
      throws CMException
   {
      if ( parentScene == null )
         throw new CMException( 1200, "null parent scene" );
      if ( focusNode == null )
         throw new CMException( 1200, "null selected node" );

      int startAddress = focusNode.getStartAddress();
      int endAddress = focusNode.getEndAddress();
      // A node whose path is "A" gives the scene path "fA", the form buildSceneFromScenePath
      // parses back.
      String scenePath = "" + SCENEPATHCHAR_FOCUS_OBJECT + focusNode.getNodePath();
      VMScene objectScene =
         new VMScene(
            this,
            parentScene.getPageIndex(),
            scenePath,
            VMScene.TYPE_OBJECT,
            cxViewport,
            cyViewport,
            host,
            app,
            vectorCache );
      SceneBuilder builder = new SceneBuilder( objectScene );

      // Only the focus node's own address range is built, and -1 sets no stop instruction.
      builder.buildScene(
         startAddress,
         endAddress,
         -1,
         painter,
         iTaskMonitor );

      return objectScene;
   }

   /**
    * focus 1 means row and 2 means column; any other value is logged and raises error 1200.
    */
   public VMScene buildFocusScene(
      VMScene parentScene,
      int focus,
      int cxViewport,
      int cyViewport,
      IVMPainter painter,
      IVMSceneHost host,
      ITaskMonitor iTaskMonitor )
      throws CMException
   {
      if ( parentScene == null )
         throw new CMException( 1200, "null parent scene" );
      if ( parentScene.getSelection().getSelectedNode() == null )
         throw new CMException( 1200, "nothing selected in parent" );

      String scenePath;
      scenePath = parentScene.getScenePath();
      scenePath += SCENEPATHCHAR_DELIMITER;

      switch ( focus )
      {
         case 1:
            scenePath += SCENEPATHCHAR_FOCUS_ROW;
            break;
         case 2:
            scenePath += SCENEPATHCHAR_FOCUS_COLUMN;
            break;
         default:
            String details = "invalid focus: " + focus;
            VM.log( CLASS, 3, details );
            throw new CMException( 1200, details );
      }

      // The new path extends the parent's: parent "fA", row focus and selected node "B" give
      // "fA-rB".
      scenePath += parentScene.getSelection().getSelectedNode().getNodePath();

      // The builder wraps the parent scene, because the focus scene is derived from the parent's
      // content instead of being read again from the stream.
      SceneBuilder builder = new SceneBuilder( parentScene );
      VMScene focusScene = builder.buildFocusScene(
         scenePath,
         focus,
         cxViewport,
         cyViewport,
         painter,
         host,
         iTaskMonitor );

      return focusScene;
   }

   public int getPageStartAddress( int pageIndex )
      throws CMException
   {
      Page page = findPage( pageIndex );
      if ( page == null )
         throw new CMException( 1200, "invalid page number: " + pageIndex );
      return page.startAddress;
   }

   /**
    * Reads consecutive records from the start address while each one decodes to instruction 4. In
    * each record, p1 chooses the field and p2 holds either the value or an index passed to the
    * reader's string or blob loaders. The first record that is not instruction 4, or the end of
    * the data, ends the metadata block.
    */
   private void loadMeta()
      throws CMException
   {
      int address = m_startAddress;
      int instruction;
      IVMReader.CodeRecord code = new IVMReader.CodeRecord();

      while ( reader.onReaderLoadCode( address, code ) )
      {
         instruction = VMOpcodeHelper.decodeOpcodeToInstruction( code.opcode );
         if ( instruction != 4 )
            break;

         switch ( code.p1 )
         {
            case 1:
               m_version = code.p2;
               break;
            case 2:
               meta.label = CMUrlHelper.decodeSourcePathElement( reader.onReaderLoadString( code.p2 ) );
               break;
            case 3:
               m_timestamp = reader.onReaderLoadString( code.p2 );
               // A missing timestamp string falls back to the current time for renderTime, while
               // m_timestamp itself stays null.
               if ( m_timestamp == null )
               {
                  meta.renderTime = new Date();
               }
               else
                  meta.renderTime = CMStringHelper.parseDateTime( m_timestamp );
               break;
            case 4:
               meta.pageCount = code.p2;
               break;
            case 5:
               meta.sourcePath = reader.onReaderLoadString( code.p2 );
               break;
            case 6:
               m_gatewayUrl = reader.onReaderLoadString( code.p2 );
               break;
            case 7:
               meta.cmPath = reader.onReaderLoadString( code.p2 );
               break;
            case 8:
               meta.status = code.p2;
               break;
            case 9:
               meta.drillParamsStr = reader.onReaderLoadString( code.p2 );
               break;
            case 16:
               m_sourceCode = code.p2;
               meta.sourceCode = code.p2;
               break;
            case 17:
               meta.storeID = reader.onReaderLoadString( code.p2 );
               break;
            case 18:
               // A p2 of -1 means there is no image, so the field keeps its previous value.
               if ( code.p2 != -1 )
               {
                  meta.smallThumbnailImage = reader.onReaderLoadBlob( code.p2 );
               }
               break;
            case 19:
               if ( code.p2 != -1 )
               {
                  meta.dashboardImage = reader.onReaderLoadBlob( code.p2 );
               }
               break;
            case 20:
               meta.description = reader.onReaderLoadString( code.p2 );
               break;
            case 21:
               meta.burstValue = reader.onReaderLoadString( code.p2 );
               // The burst value is appended to the label read earlier, so "Sales" with burst
               // "East" becomes "Sales (East)"; this relies on the label record coming before this
               // one.
               if ( meta.burstValue != null && !meta.burstValue.equals( "" ) )
                  meta.label = meta.label + " (" + meta.burstValue +")";
               break;
            default:
               VM.log( CLASS, 2, "ignoring unknown meta: " + code.p1 );
               break;
         }

         ++address;
      }
   }

   /**
    * Cached pages are returned at once. Otherwise scanning resumes at the last cached page's end
    * address, or at the start address if nothing is cached, and every page found on the way is
    * appended. For example, with two pages cached, a request for index 3 appends pages 2 and 3,
    * then returns page 3. Negative indexes and indexes past the last page return null.
    */
   private Page findPage( int pageIndex )
      throws CMException
   {
      if ( pageIndex < 0 )
         return null;

      if ( pageIndex < m_pageList.size() )
         return (Page)m_pageList.elementAt( pageIndex );

      int address;
      if ( m_pageList.size() == 0 )
      {
         address = m_startAddress;
      }
      else
      {
         Page page = (Page)m_pageList.elementAt( m_pageList.size() - 1 );
         address = page.endAddress;
      }

      Page page = null;
      IVMReader.CodeRecord buf = new IVMReader.CodeRecord();
      // scan forward for page begin / end markers
      address = findInstruction( address, 71, 0 );
      while ( address >= 0 )
      {
         reader.onReaderLoadCode( address, buf );
         page = new Page();
         page.pageNumber = buf.p1;
         page.startAddress = address;
         page.endAddress = findInstruction( address, 72, 0 );
         m_pageList.pushLast( page );
         if ( m_pageList.size() - 1 == pageIndex )
            return page;
         // The next begin marker is searched for only after the current page's end, so markers
         // nested inside a page are not treated as new pages.
         address = findInstruction( page.endAddress, 71, 0 );
      }

      return null;
   }

   /**
    * Returns the first address at or after startAddress whose instruction matches, or -1 if it
    * first meets stopInstruction, instruction 0 or the end of the reader's data. Every caller here
    * passes 0 as the stop, so the scan ends only at instruction 0 or the end of data.
    */
   private int findInstruction( int startAddress, int instruction, int stopInstruction )
      throws CMException
   {
      int address = startAddress;
      IVMReader.CodeRecord buf = new IVMReader.CodeRecord();

      while ( reader.onReaderLoadCode( address, buf ) )
      {
         int curInstruction = VMOpcodeHelper.decodeOpcodeToInstruction( buf.opcode );
         if ( curInstruction == instruction )
            return address;
         if ( curInstruction == stopInstruction || curInstruction == 0 )
            break;
         ++address;
      }

      return -1;
   }

   public void dispose()
   {
      this.reader.dispose();
   }
}
