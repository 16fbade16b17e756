// Stand-in for Minecraft 1.20.1: what world code reaches on a world that is being changed: server, chunks, ticks, randomness,
// difficulty, sounds, particles and events as well as reading and writing.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTickAccess;

public interface LevelAccessor extends LevelReader, LevelWriter, LevelSimulatedReader, EntityGetter {
    /** nextSubTickCount. */
    long m_183596_();

    /** getBlockTicks. */
    LevelTickAccess<Block> m_183326_();

    /** getFluidTicks. */
    LevelTickAccess<Fluid> m_183324_();

    /** getLevelData. */
    LevelData m_6106_();

    /** getCurrentDifficultyAt. */
    DifficultyInstance m_6436_(BlockPos pos);

    /** getServer. */
    @Nullable
    MinecraftServer m_7654_();

    /** getChunkSource. */
    ChunkSource m_7726_();

    /** getRandom. */
    RandomSource m_213780_();

    /** playSound. */
    void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    /** addParticle. */
    void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz);

    /** levelEvent. */
    void m_5898_(@Nullable Player player, int type, BlockPos pos, int data);

    /** gameEvent. */
    void m_214171_(GameEvent event, Vec3 pos, GameEvent.Context context);
}
