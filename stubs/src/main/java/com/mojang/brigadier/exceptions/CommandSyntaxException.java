// Stand-in for Mojang's brigadier: the checked exception parsers throw on bad input. Here it only carries a message
// (TagParser and BlockStateParser build it with the position in the text).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /** A syntax error with the given message (internal constructor). */
    public CommandSyntaxException(String message) { super(message); }
}
