package com.velrato.CrimeaRadio.Events;

/**
 * Posted by PlayerService once the new stream is prepared and playing, or has failed and been
 * released.
 */
public class StopStreamLoadingEvent {
}
