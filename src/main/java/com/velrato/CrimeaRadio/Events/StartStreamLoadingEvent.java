package com.velrato.CrimeaRadio.Events;

/**
 * Posted by PlayerService when it starts preparing a new stream.
 */
public class StartStreamLoadingEvent {
}
