/*
 * Loads the VM database file named on the command line and prints it. An anonymous formatter turns
 * each code record into its address, an opcode name and its operands. Opcode and meta names come
 * from reflection over VM's int constants, which are read once into a static array shared by every
 * record. String and blob records use IVMReader's standard print format.
 */
package com.norbevia.mobile.assembler;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.vm.IVMReader;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMMemDatabase;

import java.io.FileInputStream;
import java.lang.reflect.Field;

/**
 * Main disassembler proxy.
 * 
 */
public class DASMMain
{
  /**
   * Read once at class load; decode scans this array for each record, matching on name prefix, int
   * type and value.
   */
  private static Field[] fields = VM.class.getDeclaredFields();
  
  public static void main(String[] args) throws Exception
  {
    if (args.length == 1)
    {
      System.out.println("File: '" + args[0] + "'");
      FileInputStream fis = new FileInputStream(args[0]);
      // db is final so the anonymous formatter can call it to turn string ids into text while
      // printing.
      final VMMemDatabase db = VMMemDatabase.fromInputStream(fis);
      fis.close();
      
      db.print(System.out, new IVMReader.Formatter()
      {
        public String format(IVMReader.CodeRecord codeRecord)
        {
          // Any failure, such as a reflective lookup error, prints the exception text in place of
          // the line instead of stopping the whole print.
          try
          {
            StringBuffer sb = new StringBuffer();
            sb.append(CMStringHelper.formatAddress(codeRecord.address));
            sb.append(":" + "\t");
            
            // INT_TEXT
            if (codeRecord.opcode == 84)
            {
              sb.append("INT_TEXT\t\"");
              sb.append(db.onReaderLoadString(codeRecord.p1));
              sb.append("\"");
            }
            // INT_META
            else if (codeRecord.opcode == 4)
            {
              sb.append("INT_META\t");
              sb.append(decode(codeRecord.p1, "P1"));
              sb.append("\t");
              // Version, page count, status, source code and the thumbnail and dashboard blob ids
              // are numbers, as the VM reads them; the other metas are string ids.
              int p1 = codeRecord.p1;
              sb.append((p1 == VM.P1_META_VERSION || p1 == VM.P1_META_PAGECOUNT || p1 == VM.P1_META_STATUS || p1 == VM.P1_META_SOURCECODE
                  || p1 == VM.P1_META_THUMBNAIL_SMALL || p1 == VM.P1_META_DASHBOARD) ? String.valueOf(codeRecord.p2) : db.onReaderLoadString(codeRecord.p2));
            }
            else
            {
              // Other opcodes print their INT constant name, or hex if none matches, followed by
              // the raw p1 and p2.
              sb.append(decode(codeRecord.opcode, "INT"));
              sb.append("\t");
              sb.append(codeRecord.p1);
              sb.append("\t");
              sb.append(codeRecord.p2);
            }              
            
            return sb.toString();
          }
          catch (Throwable t)
          {
            return t.toString();
          }
        }

        public String format(IVMReader.StringRecord stringRecord)
        {
          return IVMReader.PrintFormatter.format(stringRecord);
        }

        public String format(IVMReader.BlobRecord blobRecord)
        {
          return IVMReader.PrintFormatter.format(blobRecord);
        }
        
        // Returns the first constant whose name has the prefix and whose value equals code;
        // getInt(null) reads static values. With no match, code 255 gives "ff".
        private String decode(int code, String prefix) throws IllegalAccessException
        {
          for (int i=0; i<fields.length; i++)
          {
            if (fields[i].getName().startsWith(prefix) && (fields[i].getType() == Integer.TYPE) && (fields[i].getInt(null) == code))
            {
              return fields[i].getName();
            }
          }
          
          return (Integer.toHexString(code));          
        }
      });
    }
    else
    {
      System.out.println("Pass the name of a .db file as an argument.");
    }
  }  
}
