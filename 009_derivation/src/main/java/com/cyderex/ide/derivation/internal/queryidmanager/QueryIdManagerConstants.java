/*
 * Token kind numbers for the query lexer and parser, with tokenImage giving a printable image for
 * each kind, indexed by the same number.
 */
package com.cyderex.ide.derivation.internal.queryidmanager;

public interface QueryIdManagerConstants {

  int EOF = 0;

  int AND = 4;

  int OR = 5;

  int WHERE = 6;

  int ISA = 7;

  int NOT = 8;

  int IN = 9;

  int TO = 10;

  int AS = 11;

  int IS = 12;

  int NULL = 13;

  int AGGRFUNCTION = 14;

  int COMPARATOR = 15;

  int TRUE = 16;

  int FALSE = 17;

  int EOL = 18;

  int SELF = 19;

  int SYSVARIABLE = 20;

  int DIGIT = 21;

  int LETTER = 22;

  int OPERATOR = 23;

  int SUBIDENTIFIER = 24;

  int IDENTIFIER = 25;

  int STRING = 26;

  int NUMBER = 27;

  int LEFTBRACKET = 28;

  int RIGHTBRACKET = 29;

  int DOT = 30;

  /**
   * DEFAULT has the value 0, the same as EOF, so the two cannot be told apart by value alone.
   */
  int DEFAULT = 0;

  /**
   * Entry i is the image of kind i: index 4 (AND) holds the quoted literal "AND". Indices 1 to 3
   * are space, tab and carriage return, which have no named constant. Angle-bracketed entries name
   * kinds that match a pattern rather than a fixed literal.
   */
  String[ ] tokenImage =
      {"<EOF>", "\" \"", "\"\\t\"", "\"\\r\"", "\"AND\"", "\"OR\"",
          "\"WHERE\"", "\"ISA\"", "\"NOT\"", "\"IN\"", "\"TO\"", "\"AS\"",
          "\"IS\"", "\"NULL\"", "<AGGRFUNCTION>", "<COMPARATOR>", "\"TRUE\"",
          "\"FALSE\"", "\"\\n\"", "\"Self\"", "<SYSVARIABLE>", "<DIGIT>",
          "<LETTER>", "<OPERATOR>", "<SUBIDENTIFIER>", "<IDENTIFIER>",
          "<STRING>", "<NUMBER>", "\"(\"", "\")\"", "\".\""};

}
