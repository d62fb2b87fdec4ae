package iaik.cms.ae.com.fourthpass;

import java.util.Hashtable;

/**
 * This class is responsible for looking up scrambled class names.
 */
public class ClassLookup {

   /** the Table of alternative classes */
   private static Hashtable classNames;

   static {
      /*
       * Build a table of classes, which should be used for a certain
       * unscrambled class name.
       **/
      classNames = new Hashtable();
      classNames.put( "", "" );
      classNames.put( "", "iaik.smime.b" );
      classNames.put( "", "iaik.smime.a" );
      classNames.put( "", "iaik.smime.ess.utils.a" );
      classNames.put( "", "iaik.cms.ae.com.fourthpass.b" );
      classNames.put( "", "iaik.cms.ae.com.fourthpass.a" );
      classNames.put( "", "iaik.smime.ess.utils.b" );
      classNames.put( "", "" );
      classNames.put( "", "iaik.smime.ess.utils.c" );
   }

   /**
    * decodes scrambled strings.
    *
    * @param anEncodedString The scrambled string
    *
    * @return The clear string.
    */
   private static final String unscramble( String anEncodedString ) {
      char[] charArray = anEncodedString.toCharArray();
      for( int i = charArray.length - 1; i >= 0; i-- ) {
         char nextCharOfInterest = charArray[ i ];
         if( nextCharOfInterest > 11 && ( nextCharOfInterest | 127 ) == 127 ) {
            charArray[ i ] = (char) ((nextCharOfInterest+ 11) & 127);
         }
      }
      return new String( charArray );
   }

   /**
    * Returns the Class for a certain scrambled class name.
    * @param aClassName the scrambled name of the class.
    * @return the class wanted.
    * @exception ClassNotFoundException     If the Class
    *          could not have been found.
    * @see <code>Class.forName()</code>
    */

   public static Class forName( String aClassName )
      throws java.lang.ClassNotFoundException
   {
      try {
         return Class.forName( aClassName );
      } catch( ClassNotFoundException ex ) {
         String unscrambledName = unscramble( aClassName );
         String alternateClassName = (String) classNames.get( unscrambledName );
         if( alternateClassName != null ) {
            return Class.forName( alternateClassName );
         } else {
            throw ex;
         }
      }
   }


}
