/*
 * Builds a table of text constants. Each one is made when the class loads, by passing a literal
 * through decode, which removes a per-character shift taken from the shared shiftKeys array. The
 * constants are computed once, in declaration order, during static initialization, so the first
 * read of any decodedText field causes all of them to be computed. The key array is used
 * cyclically, so its length sets the period of the shift. Every constant depends on the keys as
 * they are when the class initializes, and later changes to shiftKeys affect only later direct
 * calls to decode.
 */
package com.calsatix.strings;

/**
 * Declared final so it cannot be subclassed, and every member is static, so all state lives in the
 * class and is shared by every caller.
 */
public final class StringDecoder {
	/**
	 * Key sequence that decode applies cyclically: the character at position i is reduced by
	 * shiftKeys[i % shiftKeys.length]. It is public and mutable, so a new array changes the output
	 * of later decode calls but not constants already initialized. It must be declared above the
	 * constants, because static initializers run in textual order and decode would otherwise still
	 * see it as null.
	 */
	public static int[] shiftKeys = {};
	public static boolean enabledFlag = false;
	
	/**
	 * Set during class initialization by a call to decode. Because initializers run in order,
	 * shiftKeys is already assigned when this runs. Each numbered constant below follows the same
	 * pattern and cannot change once computed, since the fields are final.
	 */
	public static final String decodedText1 = StringDecoder.decode("");
	public static final String decodedText2 = StringDecoder.decode("");
	public static final String decodedText3 = StringDecoder.decode("");
	public static final String decodedText4 = StringDecoder.decode("");
	public static final String decodedText5 = StringDecoder.decode("");
	public static final String decodedText6 = StringDecoder.decode("");
	public static final String decodedText7 = StringDecoder.decode("");
	public static final String decodedText8 = StringDecoder.decode("");
	public static final String decodedText9 = StringDecoder.decode("");
	public static final String decodedText10 = StringDecoder.decode("");
	public static final String decodedText11 = StringDecoder.decode("");
	public static final String decodedText12 = StringDecoder.decode("");
	public static final String decodedText13 = StringDecoder.decode("");
	public static final String decodedText14 = StringDecoder.decode("");
	public static final String decodedText15 = StringDecoder.decode("");
	public static final String decodedText16 = StringDecoder.decode("");
	public static final String decodedText17 = StringDecoder.decode("");
	public static final String decodedText18 = StringDecoder.decode("");
	public static final String decodedText19 = StringDecoder.decode("");
	public static final String decodedText20 = StringDecoder.decode("");
	public static final String decodedText21 = StringDecoder.decode("");
	public static final String decodedText22 = StringDecoder.decode("");
	public static final String decodedText23 = StringDecoder.decode("");
	public static final String decodedText24 = StringDecoder.decode("");
	public static final String decodedText25 = StringDecoder.decode("");
	public static final String decodedText26 = StringDecoder.decode("");
	public static final String decodedText27 = StringDecoder.decode("");
	public static final String decodedText28 = StringDecoder.decode("");
	public static final String decodedText29 = StringDecoder.decode("");
	public static final String decodedText30 = StringDecoder.decode("");
	public static final String decodedText31 = StringDecoder.decode("");
	public static final String decodedText32 = StringDecoder.decode("");
	public static final String decodedText33 = StringDecoder.decode("");
	public static final String decodedText34 = StringDecoder.decode("");
	public static final String decodedText35 = StringDecoder.decode("");
	public static final String decodedText36 = StringDecoder.decode("");
	public static final String decodedText37 = StringDecoder.decode("");
	public static final String decodedText38 = StringDecoder.decode("");
	public static final String decodedText39 = StringDecoder.decode("");
	public static final String decodedText40 = StringDecoder.decode("");
	public static final String decodedText41 = StringDecoder.decode("");
	public static final String decodedText42 = StringDecoder.decode("");
	public static final String decodedText43 = StringDecoder.decode("");
	public static final String decodedText44 = StringDecoder.decode("");
	public static final String decodedText45 = StringDecoder.decode("");
	public static final String decodedText46 = StringDecoder.decode("");
	public static final String decodedText47 = StringDecoder.decode("");
	public static final String decodedText48 = StringDecoder.decode("");
	public static final String decodedText49 = StringDecoder.decode("");
	public static final String decodedText50 = StringDecoder.decode("");
	public static final String decodedText51 = StringDecoder.decode("");
	public static final String decodedText52 = StringDecoder.decode("");
	public static final String decodedText53 = StringDecoder.decode("");
	public static final String decodedText54 = StringDecoder.decode("");
	public static final String decodedText55 = StringDecoder.decode("");
	public static final String decodedText56 = StringDecoder.decode("");
	public static final String decodedText57 = StringDecoder.decode("");
	public static final String decodedText58 = StringDecoder.decode("");
	public static final String decodedText59 = StringDecoder.decode("");
	public static final String decodedText60 = StringDecoder.decode("");
	public static final String decodedText61 = StringDecoder.decode("");
	public static final String decodedText62 = StringDecoder.decode("");
	public static final String decodedText63 = StringDecoder.decode("");
	public static final String decodedText64 = StringDecoder.decode("");
	public static final String decodedText65 = StringDecoder.decode("");
	public static final String decodedText66 = StringDecoder.decode("");
	public static final String decodedText67 = StringDecoder.decode("");
	public static final String decodedText68 = StringDecoder.decode("");
	public static final String decodedText69 = StringDecoder.decode("");
	public static final String decodedText70 = StringDecoder.decode("");
	public static final String decodedText71 = StringDecoder.decode("");
	public static final String decodedText72 = StringDecoder.decode("");
	public static final String decodedText73 = StringDecoder.decode("");
	public static final String decodedText74 = StringDecoder.decode("");
	public static final String decodedText75 = StringDecoder.decode("");
	public static final String decodedText76 = StringDecoder.decode("");
	public static final String decodedText77 = StringDecoder.decode("");
	public static final String decodedText78 = StringDecoder.decode("");
	public static final String decodedText79 = StringDecoder.decode("");
	public static final String decodedText80 = StringDecoder.decode("");
	public static final String decodedText81 = StringDecoder.decode("");
	public static final String decodedText82 = StringDecoder.decode("");
	public static final String decodedText83 = StringDecoder.decode("");
	public static final String decodedText84 = StringDecoder.decode("");
	public static final String decodedText85 = StringDecoder.decode("");
	public static final String decodedText86 = StringDecoder.decode("");
	public static final String decodedText87 = StringDecoder.decode("");
	public static final String decodedText88 = StringDecoder.decode("");
	public static final String decodedText89 = StringDecoder.decode("");
	public static final String decodedText90 = StringDecoder.decode("");
	public static final String decodedText91 = StringDecoder.decode("");
	public static final String decodedText92 = StringDecoder.decode("");
	public static final String decodedText93 = StringDecoder.decode("");
	public static final String decodedText94 = StringDecoder.decode("");
	public static final String decodedText95 = StringDecoder.decode("");
	public static final String decodedText96 = StringDecoder.decode("");
	public static final String decodedText97 = StringDecoder.decode("");
	public static final String decodedText98 = StringDecoder.decode("");
	public static final String decodedText99 = StringDecoder.decode("");
	public static final String decodedText100 = StringDecoder.decode("");
	public static final String decodedText101 = StringDecoder.decode("");
	public static final String decodedText102 = StringDecoder.decode("");
	public static final String decodedText103 = StringDecoder.decode("");
	public static final String decodedText104 = StringDecoder.decode("");
	public static final String decodedText105 = StringDecoder.decode("");
	public static final String decodedText106 = StringDecoder.decode("");
	public static final String decodedText107 = StringDecoder.decode("");
	public static final String decodedText108 = StringDecoder.decode("");
	public static final String decodedText109 = StringDecoder.decode("");
	public static final String decodedText110 = StringDecoder.decode("");
	public static final String decodedText111 = StringDecoder.decode("");
	public static final String decodedText112 = StringDecoder.decode("");
	public static final String decodedText113 = StringDecoder.decode("");
	public static final String decodedText114 = StringDecoder.decode("");
	public static final String decodedText115 = StringDecoder.decode("");
	public static final String decodedText116 = StringDecoder.decode("");
	public static final String decodedText117 = StringDecoder.decode("");
	public static final String decodedText118 = StringDecoder.decode("");
	public static final String decodedText119 = StringDecoder.decode("");
	public static final String decodedText120 = StringDecoder.decode("");
	public static final String decodedText121 = StringDecoder.decode("");
	public static final String decodedText122 = StringDecoder.decode("");
	public static final String decodedText123 = StringDecoder.decode("");
	public static final String decodedText124 = StringDecoder.decode("");
	public static final String decodedText125 = StringDecoder.decode("");
	public static final String decodedText126 = StringDecoder.decode("");
	public static final String decodedText127 = StringDecoder.decode("");
	public static final String decodedText128 = StringDecoder.decode("");
	public static final String decodedText129 = StringDecoder.decode("");
	public static final String decodedText130 = StringDecoder.decode("");
	public static final String decodedText131 = StringDecoder.decode("");
	public static final String decodedText132 = StringDecoder.decode("");
	public static final String decodedText133 = StringDecoder.decode("");
	public static final String decodedText134 = StringDecoder.decode("");
	public static final String decodedText135 = StringDecoder.decode("");
	public static final String decodedText136 = StringDecoder.decode("");
	public static final String decodedText137 = StringDecoder.decode("");
	public static final String decodedText138 = StringDecoder.decode("");
	public static final String decodedText139 = StringDecoder.decode("");
	public static final String decodedText140 = StringDecoder.decode("");
	public static final String decodedText141 = StringDecoder.decode("");
	public static final String decodedText142 = StringDecoder.decode("");
	public static final String decodedText143 = StringDecoder.decode("");
	public static final String decodedText144 = StringDecoder.decode("");
	public static final String decodedText145 = StringDecoder.decode("");
	public static final String decodedText146 = StringDecoder.decode("");
	public static final String decodedText147 = StringDecoder.decode("");
	public static final String decodedText148 = StringDecoder.decode("");
	public static final String decodedText149 = StringDecoder.decode("");
	public static final String decodedText150 = StringDecoder.decode("");
	public static final String decodedText151 = StringDecoder.decode("");
	public static final String decodedText152 = StringDecoder.decode("");
	public static final String decodedText153 = StringDecoder.decode("");
	public static final String decodedText154 = StringDecoder.decode("");
	public static final String decodedText155 = StringDecoder.decode("");
	public static final String decodedText156 = StringDecoder.decode("");
	public static final String decodedText157 = StringDecoder.decode("");
	public static final String decodedText158 = StringDecoder.decode("");
	public static final String decodedText159 = StringDecoder.decode("");
	public static final String decodedText160 = StringDecoder.decode("");
	public static final String decodedText161 = StringDecoder.decode("");
	public static final String decodedText162 = StringDecoder.decode("");
	public static final String decodedText163 = StringDecoder.decode("");
	public static final String decodedText164 = StringDecoder.decode("");
	public static final String decodedText165 = StringDecoder.decode("");
	public static final String decodedText166 = StringDecoder.decode("");
	public static final String decodedText167 = StringDecoder.decode("");
	public static final String decodedText168 = StringDecoder.decode("");
	public static final String decodedText169 = StringDecoder.decode("");
	public static final String decodedText170 = StringDecoder.decode("");
	public static final String decodedText171 = StringDecoder.decode("");
	public static final String decodedText172 = StringDecoder.decode("");
	public static final String decodedText173 = StringDecoder.decode("");
	public static final String decodedText174 = StringDecoder.decode("");
	public static final String decodedText175 = StringDecoder.decode("");
	/**
	 * This is the last constant initialized. Static initialization of the class completes only
	 * after this line, so other classes see every decoded value set before any of them is read.
	 */
	public static final String decodedText176 = StringDecoder.decode("");
	
	// Subtracts the repeating key from each character to restore the text.
	public static String decode(final String encoded) {
		// Copies the input into a builder, and the loop reads a char array taken from that copy.
		// The output is written to a separate builder, so input and output positions are tracked
		// independently.
		final StringBuilder sb = new StringBuilder(encoded);
		String ret;
		if(encoded == null) {
			ret = sb.toString();
		} else {
			// The shift works on UTF-16 code units, not code points. A character outside the Basic
			// Multilingual Plane is shifted as two separate units, and each unit uses its own key
			// position.
			final char[] decChars = sb.toString().toCharArray();
			// Fresh builder for the output. Each successful step appends exactly one char, so
			// output position matches input position unless some step fails.
			final StringBuilder decSb = new StringBuilder();
			try {
				// The modulo wraps the key index. With keys {3, 1}, positions 0, 1, 2, 3 use keys
				// 3, 1, 3, 1, so the input 'd','b','d','b' (100, 98, 100, 98) decodes to
				// 'a','a','a','a' (97 each).
				for(int i=0; i<decChars.length; i++) {
					try {
						// The subtraction is done in int arithmetic and then cast back to char,
						// which wraps modulo 65536. A char of value 2 with key 5 gives -3, which
						// becomes 65533. A key larger than the char value therefore produces a
						// high code unit instead of an error, and a negative key adds to the char
						// instead of subtracting.
						decSb.append((char)(decChars[i] - shiftKeys[i % shiftKeys.length]));
					} catch(Exception e) {
						// A failure on one character is printed to standard error and that
						// character is dropped, then the loop continues at the next position. The
						// result can then be shorter than the input, and later characters move
						// left in the output while keeping the key index of their original
						// position.
						e.printStackTrace();
					}
				}
			} catch(Exception e) {
				// Catches anything thrown outside the per-character step. It prints the stack
				// trace and keeps whatever was appended to decSb up to that point.
				e.printStackTrace();
			}
        	// The result is always taken from decSb, whether decoding finished fully or only
        	// partly, even if an exception was caught above.
        	ret = decSb.toString();
		}
		// The method has a single exit. Both branches assign ret, so callers always get a string
		// back from this point instead of a thrown exception from the decoding loop.
		return ret;
	}
	
}
