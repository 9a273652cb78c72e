package com.peltedex.blockstone;

/**
 * A public block as listed by the API: its name and the user who owns it.
 */
public class Block {

    public final String name;
    public final String user;

    public Block(String name, String user) {
        this.name = name;
        this.user = user;
    }
}
