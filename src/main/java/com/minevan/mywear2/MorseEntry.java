package com.minevan.mywear2;

//One row of the morse table: a symbol, its code in ASCII dots and dashes, the Latin letter with
//the same code and the alphabet the symbol belongs to
class MorseEntry {
    String symbol;
    String code;
    String latin;
    String alphabet;

    MorseEntry(String symbol, String code, String latin, String alphabet) {
        this.symbol = symbol;
        this.code = code;
        this.latin = latin;
        this.alphabet = alphabet;
    }
}
