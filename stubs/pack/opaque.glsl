float voxy_depth() {
    return gl_FragCoord.z;
}
