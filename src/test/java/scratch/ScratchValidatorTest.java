package scratch;

import com.daltedex.AFNItems;
import com.daltedex.block.entity.TicketingDeviceBlockEntity;
import com.daltedex.data.BoardData;
import com.daltedex.ticket.TicketService;
import com.daltedex.testing.AfnGame;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ScratchValidatorTest {
    @Test
    void run() {
        var level = AfnGame.level();
        BlockPos pos = new BlockPos(0, 64, 3);
        ServerPlayer owner = AfnGame.join("Owner", new BlockPos(0, 64, 0));
        level.setBlock(pos.below(), net.minecraft.world.level.block.Blocks.BARREL.defaultBlockState(), 3);
        System.out.println("place " + AfnGame.useWith(owner, new ItemStack(AFNItems.TICKET_VALIDATOR.get()), pos.below(), Direction.UP));
        System.out.println("state " + level.getBlockState(pos));
        ItemStack board = BoardData.empty().withFrequency("gate").bind(owner.getUUID(), "Owner")
                .applyTo(new ItemStack(AFNItems.AUTH_FREQUENCY_BOARD.get()));
        owner.setItemInHand(InteractionHand.MAIN_HAND, board);
        System.out.println("slot " + AfnGame.use(owner, pos, Direction.UP,
                new Vec3(pos.getX() + 10.1875 / 16, pos.getY() + 15.4375 / 16, pos.getZ() + 0.5)));
        var device = (TicketingDeviceBlockEntity) level.getBlockEntity(pos);
        System.out.println("ready " + device.credentialReady() + " hand " + owner.getMainHandItem());
        ItemStack ticket = TicketService.issue(level, new ItemStack(AFNItems.TICKET.get()), board).signedTicket().orElseThrow();
        System.out.println("ticket " + ticket);
        ServerPlayer rider = AfnGame.join("Rider", new BlockPos(1, 64, 0));
        System.out.println("present " + AfnGame.useWith(rider, ticket, pos, Direction.NORTH));
        System.out.println("stored " + device.inventoryForMenu().getStackInSlot(0) + " pulse " + device.isPulsing()
           + " signal " + level.getSignal(pos.north(), Direction.NORTH) + " hand " + rider.getMainHandItem());
        AfnGame.tick(25);
        System.out.println("after " + device.isPulsing());
    }
}
