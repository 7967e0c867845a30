package com.velrato.CrimeaRadio.Events;

/**
 * Posted by PlayerService once the new stream is prepared and playing.
 */
public class StopStreamLoadingEvent {
}
