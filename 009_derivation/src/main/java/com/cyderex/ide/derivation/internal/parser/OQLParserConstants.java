/*
 * Token kind numbers and printable token images for the OQL parser. Each kind constant is the
 * index of its image in tokenImage, so the two must change together.
 */
package com.cyderex.ide.derivation.internal.parser;

public interface OQLParserConstants {

  int EOF = 0;
  int AND = 5;
  int OR = 6;
  int WHERE = 7;
  int ISA = 8;
  int NOT = 9;
  int IN = 10;
  int TO = 11;
  int AS = 12;
  int IS = 13;
  int NULL = 14;
  int AGGRFUNCTION = 15;
  int COMPARATOR = 16;
  int TRUE = 17;
  int FALSE = 18;
  int SELF = 19;
  int SYSVARIABLE = 20;
  int DIGIT = 21;
  int LOWERLETTER = 22;
  int UPPERLETTER = 23;
  int LETTER = 24;
  int OPERATOR = 25;
  int SUBIDENTIFIER = 26;
  int IDENTIFIER = 27;
  int STRING = 28;
  int NUMBER = 29;
  int LEFTBRACKET = 30;
  int RIGHTBRACKET = 31;
  int DOT = 32;

  int DEFAULT = 0;

  /**
   * For example, tokenImage[AND] is index 5, "AND". Indexes 1 to 4 are whitespace images, and the
   * last entry, index 33, has no named constant.
   */
  String[] tokenImage = {
    "<EOF>", 
    "\" \"", 
    "\"\\t\"", 
    "\"\\n\"", 
    "\"\\r\"", 
    "\"AND\"", 
    "\"OR\"", 
    "\"WHERE\"", 
    "\"ISA\"", 
    "\"NOT\"", 
    "\"IN\"", 
    "\"TO\"", 
    "\"AS\"", 
    "\"IS\"", 
    "\"NULL\"", 
    "<AGGRFUNCTION>", 
    "<COMPARATOR>", 
    "\"TRUE\"", 
    "\"FALSE\"", 
    "\"Self\"", 
    "<SYSVARIABLE>", 
    "<DIGIT>", 
    "<LOWERLETTER>", 
    "<UPPERLETTER>", 
    "<LETTER>", 
    "<OPERATOR>", 
    "<SUBIDENTIFIER>", 
    "<IDENTIFIER>", 
    "<STRING>", 
    "<NUMBER>", 
    "\"(\"", 
    "\")\"", 
    "\".\"", 
    "\";\"", 
  };

}
