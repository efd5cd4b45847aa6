package com.samsung.android.game.compatibility;

/** Stand-in for the game service library's shared memory type, which no registry serves. */
public class SharedMemory {
}
