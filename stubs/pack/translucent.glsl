float voxy_translucent_depth() {
    return gl_FragCoord.z * 0.5;
}
