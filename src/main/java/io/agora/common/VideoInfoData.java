package io.agora.common;

/**
 * Extra video information that may be attached to a VideoStatusData; it carries nothing yet.
 */
public class VideoInfoData {
}
